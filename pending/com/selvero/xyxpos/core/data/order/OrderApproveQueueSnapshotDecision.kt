/*
 * Decides whether a pushed backend order snapshot should be applied, and hands the outcome back
 * through decisionRef rather than a return value, since run returns nothing. It loads the local
 * order, reads the stored snapshot digest for this shop and order, and lets any repair check blank
 * that digest before the policy compares it with the pushed one. Payment audit facts are
 * normalized only for the three apply outcomes, and the shop scope token is checked at both the
 * start and the end.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.media.CoreAdHttpDataSource
import kotlin.jvm.internal.Ref

private class OrderApproveQueueSnapshotDecision(
    private val token: ShopDataScopeToken,
    private val includeDeleted: Boolean,
    private val database: CoreRoomDatabase,
    private val orderId: Long,
    private val shopId: Long,
    private val decisionRef: Ref.ObjectRef<BackendSameRevisionDecision?>,
    private val pushedDigest: String,
    private val orderRef: Ref.ObjectRef<OrderInfoEntity>,
    private val paymentAuditFacts: MutableList<BackendPaymentAuditFact>,
    private val writeAuthority: GoodsInventoryWriteAuthority,
    private val recoverySource: BackendOrderRecoverySource?,
    private val forceRepair: Boolean,
    private val httpDataSource: CoreAdHttpDataSource,
    private val excludeRefused: Boolean
) : Runnable {
    override fun run() {
        ShopDataScope.requireUnchanged(token)
        val local = if (includeDeleted) {
            database.orderInfoDao().getIncludingDeleted(orderId, shopId)
        } else {
            database.orderInfoDao().getByIdForShop(orderId, shopId)
        }
        val storedDigest =
            database.coreKeyValueDao().getByKey(OrderApproveQueueManager.backendSnapshotDigestKey(shopId, orderId))?.value
        // A projection that needs repair drops the stored digest so the snapshot is applied again.
        val effectiveStoredDigest = when {
            // The branches short-circuit, so with forceRepair set none of the repair checks below
            // run.
            forceRepair -> null
            OrderApproveQueueManager.paymentProjectionNeedsRepair(database, orderId, shopId, local) -> null
            OrderApproveQueueManager.deskProjectionNeedsRepair(includeDeleted, database, shopId, local) -> null
            httpDataSource.needsRepair(database) -> null
            else -> storedDigest
        }
        // With excludeRefused set, a local REFUSE status becomes null while localExists stays
        // true, so the policy sees an existing order with no status.
        val localStatus = local?.orderStatus?.takeIf {
            !excludeRefused || it != "REFUSE"
        }
        decisionRef.element = BackendOrderProjectionPolicy.decideSnapshot(
            storedDigest = effectiveStoredDigest,
            pushedDigest = pushedDigest,
            localExists = local != null,
            localStatus = localStatus,
            pushedStatus = orderRef.element.orderStatus
        )
        if (decisionRef.element == BackendSameRevisionDecision.APPLY_NEW ||
            decisionRef.element == BackendSameRevisionDecision.APPLY_NEWER ||
            decisionRef.element == BackendSameRevisionDecision.APPLY_REFRESH
        ) {
            OrderApproveQueueManager.normalizeBackendPaymentAuditFactsInCurrentTransaction(
                database = database,
                paymentAuditFacts = paymentAuditFacts,
                shopId = shopId,
                targetOrderNo = orderId
            )
        }
        // Runs for every decision, including those that skip normalization.
        OrderApproveQueueManager.requireBackendProjectionFenceInCurrentTransaction(writeAuthority, recoverySource)
        // Checked again so a scope change during the reads above is caught before the run ends.
        ShopDataScope.requireUnchanged(token)
    }
}
