/*
 * Runs three recovery passes for one shop, using the database, sync manager and shop token held by
 * the class. The outbox and marker passes first get a control request context from the manager and
 * token, then hand off to OrderSyncTaskService. Business recovery goes ahead only under local
 * order mutation authority. It captures a backend recovery source, checks that the source belongs
 * to this manager's runtime instance and is current, and needs usable inventory write authority.
 * It then scans pending approvals on the IO dispatcher, scheduling each qualifying order once, and
 * stops when the caller is cancelled or the source goes stale.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.order.H5AutomaticApprovalCoordinator
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase as Database
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.shouldApprove
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OrderSyncTaskServiceBusinessRecoverySweep5(
    private val recoveryDatabase: CoreRoomDatabase,
    private val recoveryManager: MasterSlaveSyncManager,
    private val recoveryShopToken: ShopDataScopeToken,
) {
    suspend fun runRecoverOrderSyncRequiredMarkers() {
        // Getting the context comes first, so if it cannot be obtained the recovery call below
        // never runs.
        val recoveryContext = OrderSyncTaskService.requireControlRequestContext(recoveryManager, recoveryShopToken)
        OrderSyncTaskService.recoverOrderSyncRequiredMarkers(recoveryDatabase, recoveryContext, null)
    }

    suspend fun runRecoverOrderTaskOutbox() {
        val recoveryContext = OrderSyncTaskService.requireControlRequestContext(recoveryManager, recoveryShopToken)
        OrderSyncTaskService.recoverOrderTaskOutbox(recoveryDatabase, recoveryContext, false)
    }

    suspend fun runBusinessRecovery() {
        // Any other authority mode returns quietly, before a recovery source is captured or a
        // context is required.
        if (OrderSyncTaskService.resolveOrderMutationAuthority(recoveryShopToken) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) return
        val recoverySource = OrderSyncBridge.captureBackendOrderRecoverySource(recoveryShopToken)
        // A source captured for a different manager runtime instance fails here with
        // IllegalStateException.
        check(recoverySource.identity.managerInstanceId == recoveryManager.runtimeInstanceId)
        recoverySource.requireCurrent()
        val h5EventScope = H5AutomaticApprovalCoordinator.scope
        // The authority is read a second time, through OrderSyncBridge, and gates the inventory
        // authority below, so a change between the two reads skips the approval sweep.
        val mode = OrderSyncBridge.resolveOrderMutationAuthority(recoveryShopToken)
        // Inventory authority only counts while this device holds local order authority.
        val inventoryAuthority = GoodsInventoryWriteAuthorityRegistry.currentAuthority(recoveryShopToken.shopId)
            .takeIf {
                // The result is null when the mode is not local or the registry reports
                // Unavailable, and then nothing more runs.
                mode == OrderMutationAuthorityMode.LOCAL_AUTHORITY &&
                    it !is GoodsInventoryWriteAuthority.Unavailable
            }
        if (inventoryAuthority != null) {
            // The coordinator is required to be active before any database work is dispatched to
            // IO.
            H5AutomaticApprovalCoordinator.requireActive(
                recoveryShopToken,
                inventoryAuthority,
                recoverySource,
            )
            // The caller's context is handed to the IO work, not the IO context itself.
            val callerContext = coroutineContext
            // The scan blocks on DAO reads, so it runs on IO, while cancellation is still checked
            // against the caller's context passed along.
            withContext(Dispatchers.IO) {
                H5AutomaticApprovalCoordinator.recoverAutomaticApprovals(
                    recoveryDatabase,
                    recoveryShopToken,
                    callerContext,
                    inventoryAuthority,
                    recoverySource,
                )
            }
        }
    }
}

/**
 * Schedules the automatic approval of every order of the token's shop whose pending (INIT) batch
 * qualifies for it (shouldApprove), as a backend projection that lands does; orders whose batch
 * does not qualify stay in the manual queue. Runs while caller and source stay current.
 */
internal fun H5AutomaticApprovalCoordinator.recoverAutomaticApprovals(
    database: Database,
    token: ShopDataScopeToken,
    callerContext: CoroutineContext,
    authority: GoodsInventoryWriteAuthority,
    source: BackendOrderRecoverySource,
) {
    val shopId = token.shopId
    // A detail yields nothing when it has no orderId, when its order is not found for this shop,
    // or when shouldApprove rejects it.
    val orderIds = database.orderInfoDetailDao().getPendingApprovals(shopId).mapNotNull { detail ->
        callerContext.ensureActive()
        source.requireCurrent()
        val orderId = detail.orderId ?: return@mapNotNull null
        val order = database.orderInfoDao().getByIdForShop(orderId, shopId) ?: return@mapNotNull null
        val flowConfig = database.orderFlowConfigDao().getById(orderId, shopId)
        val payments = database.orderPaymentDao().getByOrderId(orderId, shopId)
        orderId.takeIf { shouldApprove(order, detail, flowConfig, payments, shopId) }
    }.distinct()
    for (orderId in orderIds) {
        // Cancellation is checked again before each schedule, because the list may be long and
        // scheduling comes after the whole scan.
        callerContext.ensureActive()
        schedule(database, orderId, token, authority, source)
    }
}
