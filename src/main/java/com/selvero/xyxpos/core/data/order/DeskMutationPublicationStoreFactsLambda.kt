/*
 * Publishes a desk mutation's facts over LAN by handing everything to
 * DeskMutationPublicationStore.publishLan when facts are pending, and yields true when they are
 * not. The validation callback it passes runs the shared publish validation with this object's
 * execution context, token and authority.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlin.coroutines.CoroutineContext

internal class DeskMutationPublicationStoreFactsLambda(
    private val factsPending: Boolean,
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
    private val marker: CoreKeyValueEntity,
    private val deskId: Long,
    private val recordId: Long?,
    private val version: String,
    private val authority: TableStatusSnapshotAuthority,
    private val execution: CoroutineContext,
    private val validateExecution: () -> Unit,
) {
    /**
     * With facts pending, recordId must be non-null; otherwise requireNotNull throws before
     * publishLan is called.
     */
    suspend operator fun invoke() = if (factsPending) DeskMutationPublicationStore
        .publishLan(
            database,
            token,
            marker,
            deskId,
            requireNotNull(recordId),
            version,
            false,
            authority,
            { DeskMutationPublicationStore.`publish$validate`(execution, validateExecution, token, authority) },
            true,
        ) else true
}
