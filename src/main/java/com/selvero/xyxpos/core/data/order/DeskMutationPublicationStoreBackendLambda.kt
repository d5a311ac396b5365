/*
 * Handles the backend report for a desk mutation. It returns true when no backend report is
 * pending or the desk is not found in the shop. For a pending report on an existing desk, it picks
 * the record to report, runs the shared publish validation and then throws via error.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlin.coroutines.CoroutineContext

internal class DeskMutationPublicationStoreBackendLambda(
    private val backendPending: Boolean,
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
    private val deskId: Long,
    private val recordId: Long?,
    private val execution: CoroutineContext,
    private val validateExecution: () -> Unit,
    private val authority: TableStatusSnapshotAuthority,
) {

    suspend operator fun invoke(): Boolean {
        if (backendPending) {
            val desk = database.deskInfoDao().getById(deskId, token.shopId)
            if (desk != null) {
                val useStatus = desk.useStatus
                // The desk's active record wins; recordId is looked up only when none is active,
                // and both lookups may still yield null.
                val activeRecord = database.deskRecordDao().getActiveByDeskId(deskId, token.shopId)
                    ?: recordId?.let { database.deskRecordDao().getById(it, token.shopId) }
                // An EMPTY desk reports its record as closed with desk flow "EMPTY".
                val record = if (useStatus == DeskStatusEnum.EMPTY.remoteValue) {
                    activeRecord?.copy(status = false, deskFlowStatus = "EMPTY")
                } else {
                    activeRecord
                }
                // This validation runs before the error below, so a failure here is raised first.
                DeskMutationPublicationStore.`publish$validate`(
                    execution,
                    validateExecution,
                    token,
                    authority,
                )
                DeskStatusEnum.fromValue(useStatus)
                // A pending backend report for an existing desk cannot be handed over here.
                error("桌态后台队列尚未交接 token=$token desk=$desk record=$record")
            }
        }
        // Reached only when backendPending is false or the desk lookup returned null.
        return true
    }
}
