/*
 * Hands all captured sync state to MasterDataSyncLambda27 and runs it through
 * ConfirmedLocalMutation.withPendingRowsProtected, using the database and scope token. The class
 * has no logic of its own. Its lists, sets and Ref holders are passed on as references, so
 * anything the inner callback adds is visible to whoever built this Runnable.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceLambda124
import kotlin.jvm.internal.Ref

class MasterDataSyncLambda18(
    val shopId: Long,
    val database: CoreRoomDatabase,
    val token: ShopDataScopeToken,
    val envelope: MasterDataSyncEnvelope,
    val snapshot: MasterDataTableSnapshot,
    val lambda: OrderSyncTaskServiceLambda124,
    val pendingRows: ArrayList<Any?>,
    val removedRows: ArrayList<Any?>,
    val pendingKeys: ArrayList<Any?>,
    val changedTables: LinkedHashSet<Any?>,
    val changedKeys: LinkedHashSet<Any?>,
    val protectedKeys: List<Any?>,
    val keySet: Set<Any?>,
    val sessionRef: Ref.ObjectRef<Any?>,
    val purposeRef: Ref.ObjectRef<Any?>,
) : Runnable {
    /**
     * Each run builds a new inner callback from the same captured objects.
     */
    override fun run() {
        ConfirmedLocalMutation.withPendingRowsProtected(
            database,
            token,
            MasterDataSyncLambda27(
                shopId,
                database,
                token,
                envelope,
                snapshot,
                lambda,
                pendingRows,
                removedRows,
                pendingKeys,
                changedTables,
                changedKeys,
                protectedKeys,
                keySet,
                sessionRef,
                purposeRef,
            )
        )
    }
}
