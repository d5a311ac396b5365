/*
 * Runnable that writes one audit request snapshot row for an order revision in the token's shop,
 * stamped with the current wall-clock time, between scope and source checks.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 在当前事务内保存审核请求快照，并在前后校验店铺作用域未变化及后端投影栅栏。
 */
class OrderApproveQueueManagerLambda1 constructor(
    private val token: ShopDataScopeToken,
    private val source: BackendOrderRecoverySource?,
    private val database: CoreRoomDatabase,
    private val orderId: Long,
    private val revisionId: Long,
    private val orderNoText: String,
    private val description: String,
    private val snapshot: OrderAuditPresentationSnapshot,
    private val authority: GoodsInventoryWriteAuthority,
) : Runnable {
    override fun run() {
        ShopDataScope.requireUnchanged(token)
        // With a null source this check is skipped, yet the fence call below still receives the
        // null source.
        source?.requireCurrent()
        // The fourth argument is always null. Each run stamps a fresh System.currentTimeMillis, so
        // rerunning rewrites the time.
        database.orderAuditRequestSnapshotDao().upsert(
            OrderAuditRequestSnapshotEntity(
                orderId,
                token.shopId,
                revisionId,
                null,
                orderNoText,
                description,
                snapshot.orderType,
                snapshot.tableName,
                snapshot.takeNo,
                System.currentTimeMillis(),
            ),
        )
        OrderApproveQueueManager.requireBackendProjectionFenceInCurrentTransaction(
            inventoryWriteAuthority = authority,
            recoverySource = source,
        )
        // Checking again at the end catches a scope change that happens during the upsert or the
        // fence check.
        ShopDataScope.requireUnchanged(token)
    }
}
