package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.media.CoreAdHttpDataSource
import kotlin.jvm.internal.Ref

/**
 * The first transaction of a backend order projection: under the projection fence it decides, by
 * the stored revision, status and snapshot digest, how the snapshot is handled, and leaves the
 * decision in [decisionRef]. A snapshot whose digest was already applied still counts as new
 * when approvals changed, a refused batch was passed again, the stored payments differ from the
 * backend's or its fee rows need repair.
 */
class OrderApproveTransactionLambda(
    private val token: ShopDataScopeToken,
    private val explicitVoidOrderId: Boolean,
    private val database: CoreRoomDatabase,
    private val orderId: Long,
    private val shopId: Long,
    private val manager: OrderApproveQueueManager,
    private val decisionRef: Ref.ObjectRef<BackendSameRevisionDecision?>,
    private val remoteSnapshotDigest: String,
    private val orderInfoRef: Ref.ObjectRef<OrderInfoEntity>,
    private val payments: List<OrderPaymentEntity>,
    private val writeAuthority: GoodsInventoryWriteAuthority?,
    private val recoverySource: BackendOrderRecoverySource?,
    private val hasApprovalTransitions: Boolean,
    private val parsedOrderSnapshot: CoreAdHttpDataSource,
    private val refusedToPassed: Boolean,
) : Runnable {
    override fun run() {
        manager.requireBackendProjectionFenceInCurrentTransaction(
            requireNotNull(writeAuthority) { "后台投影缺少库存写入权限 orderId=$orderId" },
            recoverySource,
        )
        ShopDataScope.requireUnchanged(token)
        val existing = if (explicitVoidOrderId) {
            database.orderInfoDao().getIncludingDeleted(orderId, shopId)
        } else {
            database.orderInfoDao().getByIdForShop(orderId, shopId)
        }
        val storedPayments = database.orderPaymentDao().getByOrderId(orderId, shopId)
            .map { it.id to it.payStatus }.toSet()
        val paymentsChanged = storedPayments != payments.map { it.id to it.payStatus }.toSet()
        val storedDigest = database.coreKeyValueDao()
            .getByKey(manager.backendSnapshotDigestKey(shopId, orderId))
            ?.value
            ?.takeUnless {
                hasApprovalTransitions || refusedToPassed || paymentsChanged ||
                    parsedOrderSnapshot.needsRepair(database)
            }
        decisionRef.element = BackendOrderProjectionPolicy.decideSnapshot(
            storedDigest,
            remoteSnapshotDigest,
            existing != null,
            existing?.orderStatus,
            orderInfoRef.element.orderStatus,
        )
    }
}
