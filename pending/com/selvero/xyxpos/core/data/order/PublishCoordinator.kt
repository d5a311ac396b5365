/*
 * Runs the three publication steps for one desk mutation at the same time on the IO dispatcher and
 * returns their raw results together. The backend approval step is called directly. The LAN and
 * facts steps each run inside DeskMutationPublicationStore.publishAttempt, tagged with a dimension
 * name. All three share the same token, marker, execution context and table-status authority.
 * Callers read the results by position: backend first, then LAN, then facts.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.coroutines.CoroutineContext

class PublishCoordinator(
    private val backendPending: Boolean,
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
    private val deskId: Long,
    private val recordId: Long?,
    private val execution: CoroutineContext,
    private val validateExecution: () -> Unit,
    private val authority: TableStatusSnapshotAuthority,
    private val marker: CoreKeyValueEntity,
    private val lanPending: Boolean,
    private val version: String,
    private val hasExplicitDeskStatus: Boolean,
    private val factsPending: Boolean
) {

    /**
     * This is an extension on CoroutineScope, so the three async children run in the caller's
     * scope. The function suspends until all of them finish, and results are typed Any? so each
     * step's value passes through unchanged.
     */
    suspend fun CoroutineScope.publish(): Triple<Any?, Any?, Any?> {
        // Unlike the other two steps, the backend step is not wrapped in publishAttempt. It
        // receives backendPending itself and decides inside what to enqueue.
        val backend = async(Dispatchers.IO) {
                enqueueApprovalResult(
                backendPending,
                database,
                token,
                deskId,
                recordId,
                execution,
                validateExecution,
                authority,
                marker
            )
        }
        val lan = async(Dispatchers.IO) {
            DeskMutationPublicationStore.publishAttempt(
                token = token,
                marker = marker,
                execution = execution,
                validateExecution = validateExecution,
                authority = authority,
                dimension = "lan"
            ) {
                // Nothing pending on the LAN side counts as published.
                if (lanPending) {
                    // The validateCommittedExecution lambda reruns publishValidate with the same
                    // execution, validator, token and authority that this coordinator holds.
                    DeskMutationPublicationStore.publishLan(
                        database = database,
                        token = token,
                        marker = marker,
                        deskId = deskId,
                        recordId = recordId,
                        snapshotVersion = version,
                        explicitDeskStatus = hasExplicitDeskStatus,
                        authority = authority,
                        validateCommittedExecution = {
                            DeskMutationPublicationStore.publishValidate(execution, validateExecution, token, authority)
                        },
                        dryRun = false
                    )
                } else {
                    true
                }
            }
        }
        val facts = async(Dispatchers.IO) {
            DeskMutationPublicationStore.publishAttempt(
                token = token,
                marker = marker,
                execution = execution,
                validateExecution = validateExecution,
                authority = authority,
                dimension = "facts"
            ) {
                // Here the pending flag is passed in as shouldPublish rather than checked first,
                // so publishFactsPending decides the not-pending case itself.
                publishFactsPending(
                    shouldPublish = factsPending,
                    database = database,
                    token = token,
                    marker = marker,
                    deskId = deskId,
                    recordId = recordId,
                    snapshotVersion = version,
                    authority = authority,
                    execution = execution,
                    validateExecution = validateExecution
                )
            }
        }
        // All three jobs start before the first await, so they overlap. The await order only fixes
        // each result's position in the Triple, not the order in which the steps finish.
        return Triple(backend.await(), lan.await(), facts.await())
    }
}
