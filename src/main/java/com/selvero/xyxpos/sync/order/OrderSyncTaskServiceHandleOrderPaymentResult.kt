/*
 * Stores and publishes terminal QRIS payment results, confirms the backend's reply to a shift-open
 * request, and pushes a prepared order sync plan to peer devices. A payment result is first
 * written into the shop's stored pending session through the durability policy, and only results
 * other than PAID are then published on the result bridge. Shift-open confirmation checks the
 * response against the request field by field before recording the server key and requesting
 * publication. Order plans go to all peers concurrently, and each peer gets at most one resend
 * after peers are rediscovered.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenCoordinator
import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenRequest
import com.selvero.xyxpos.core.data.handover.ShiftExecutionSession
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.QrisPaymentResultBridge
import com.selvero.xyxpos.core.data.payment.QrisPaymentTerminalResult
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.order.OrderSyncTaskService.OrderSyncAttemptResult
import com.selvero.xyxpos.sync.order.OrderSyncTaskService.PreparedOrderSyncPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

internal suspend fun OrderSyncTaskService.persistPendingPaymentResult(
    execution: CoroutineContext,
    manager: MasterSlaveSyncManager,
    expectedShopToken: ShopDataScopeToken,
    session: QrisPendingSession,
    orderId: Long,
    posPaymentId: Long?,
    transactionId: String?,
    message: BusinessMessage,
    result: QrisPaymentTerminalResult
) {
    // Cancellation is checked before any membership check or write, so a cancelled caller leaves
    // the stored session untouched.
    execution.ensureActive()
    requireMembershipRuntime(manager, expectedShopToken)
    // A session for a different order fails with IllegalArgumentException before anything is
    // persisted.
    require(session.orderId == orderId) { "PAYMENT_RESULT_PENDING_ORDER_MISMATCH" }
    // Both callbacks go to the same store routine, so either path rewrites only the remotePayment
    // field of the stored session.
    OrderPaymentResultDurabilityPolicy.persistBeforeAck(
        view = session,
        expectedPaymentId = posPaymentId,
        expectedTransactionId = transactionId,
        terminal = result,
        settleConfirmedPayment = { confirmed -> storePendingPaymentResult(confirmed) },
        recordConfirmedOrderState = { persisted -> storePendingPaymentResult(persisted) }
    )
    // A PAID result is persisted but never published from here.
    if (result != QrisPaymentTerminalResult.PAID) {
        QrisPaymentResultBridge.publish(
            shopId = message.shopId,
            orderId = orderId,
            paymentId = posPaymentId,
            transactionId = transactionId,
            source = session.source,
            result = result
        )
    }
    CoreLogger.i(
        "OrderSyncTaskService",
        "支付终态已交给本机未决会话 orderId=$orderId paymentId=$posPaymentId result=$result"
    )
}

/**
 * Writes the resolved remote payment of [session] into its stored pending session (the
 * `session_v2_<orderId>` entry of the shop's QRIS store) before the result is acknowledged; a
 * session no longer stored stays absent.
 */
private fun storePendingPaymentResult(session: QrisPendingSession) {
    // Reads and writes the shop-scoped preferences that hold the pending sessions.
    val preferences = PayStatus.preferences(session.shopId)
    val key = "session_v2_${session.orderId}"
    // Locking on PayStatus serializes this read-modify-write against other code in the process
    // that locks the same object.
    synchronized(PayStatus) {
        // If no session entry exists, the method returns without creating one.
        val raw = preferences.getString(key, null) ?: return
        val stored = org.json.JSONObject(raw).put("remotePayment", PayStatus.encodeResult(session.remotePayment))
        // commit() writes synchronously and returns false on failure; check turns that into an
        // IllegalStateException that propagates to the caller.
        check(preferences.edit().putString(key, stored.toString()).commit()) {
            "QRIS 会话保存失败 shopId=${session.shopId} orderId=${session.orderId}"
        }
    }
}

/**
 * 校验后端开班响应，并记录服务端返回的开班主键。
 */
private suspend fun OrderSyncTaskService.confirmHandoverShiftOpen(
    responseText: String,
    snapshot: PosShiftSessionSnapshot,
    request: HandoverShiftOpenRequest,
    database: CoreRoomDatabase,
    activeShiftSnapshot: PosShiftSessionSnapshot,
    expectedShopToken: ShopDataScopeToken,
    session: ShiftExecutionSession
): Long {
    // Every later check reads the parsed body, so an unsuccessful response stops here with
    // IllegalStateException.
    val response = com.selvero.xyxpos.core.network.parse(responseText)
    check(response.success) {
        "开班接口拒绝 shiftId=${snapshot.shiftId} response=$responseText"
    }
    val data = response.body.getJSONObject("data")
        ?: throw IllegalArgumentException("开班响应缺少数据 response=$responseText")
    // fastjson's getLongValue yields 0 for a missing key, so a response without deptId fails
    // unless the snapshot's shopId is 0.
    check(data.getLongValue("deptId") == snapshot.shopId) {
        "开班响应身份不匹配 request=${JSON.toJSONString(request)} response=$responseText"
    }
    val sourceShiftId = data.getString("sourceShiftId").orEmpty()
    val deviceId = data.getLongValue("deviceId")
    val deviceSn = data.getString("deviceSn").orEmpty()
    val empId = data.getLongValue("empId")
    val beginTime = data.getString("beginTime").orEmpty()
    // Missing string fields become empty and missing numbers become 0, so any absent identity
    // field fails here with IllegalArgumentException.
    require(sourceShiftId.isNotBlank() && deviceId > 0L && deviceSn.isNotBlank() && empId > 0L && beginTime.isNotBlank()) {
        "开班上报身份不完整"
    }
    // The echoed shift id, employee and begin time must equal the request exactly; beginTime is
    // compared as a raw string.
    check(sourceShiftId == request.sourceShiftId && empId == request.empId && beginTime == request.beginTime) {
        "开班响应身份不匹配 request=${JSON.toJSONString(request)} response=$responseText"
    }
    // A missing status is null and fails the check, just as any value other than OPEN or CLOSED
    // does.
    check(data.getString("status") in setOf("OPEN", "CLOSED")) {
        "开班响应状态无效 response=$responseText"
    }
    // handoverId may be a JSON number or a numeric string: 42 or "42" gives 42, while "0", "abc"
    // or a missing key throws.
    val requiredServerId = data.get("handoverId")?.toString()
        ?.toLongOrNull()
        ?.takeIf { it > 0L }
        ?: throw IllegalArgumentException("开班响应缺少主键 response=$responseText")
    val confirmedRecord = PosShiftSession.recordBackendOpenReceipt(
        database,
        expectedShopToken,
        activeShiftSnapshot,
        requiredServerId
    )
    // Publication is requested only when a record comes back; the server id is returned either
    // way.
    confirmedRecord?.let { HandoverShiftOpenCoordinator.requestConfirmedPublication(it, session) }
    CoreLogger.i(
        "HandoverShiftOpen",
        "开班登记完成 shopId=${snapshot.shopId} shiftId=${snapshot.shiftId} handoverId=$requiredServerId status=${data.getString("status")}"
    )
    return requiredServerId
}

/**
 * Each peer runs in its own async on Dispatchers.IO inside the given scope. awaitAll returns
 * results in peer order, or rethrows the first failure.
 */
private suspend fun OrderSyncTaskService.commitPlanToPeers(
    scope: CoroutineScope,
    peers: List<SyncPeer>,
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    plan: PreparedOrderSyncPlan,
    expectedShopToken: ShopDataScopeToken,
    progress: (stage: String, syncedCount: Int, totalCount: Int) -> Unit,
    orderId: Long,
    context: Context
): List<OrderSyncAttemptResult> = peers.map { peer ->
    scope.async(Dispatchers.IO) {
        commitPlanToPeer(
            database, manager, peer, plan, expectedShopToken, progress, orderId, context
        )
    }
}.awaitAll()

private suspend fun OrderSyncTaskService.commitPlanToPeer(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    peer: SyncPeer,
    plan: PreparedOrderSyncPlan,
    expectedShopToken: ShopDataScopeToken,
    progress: (stage: String, syncedCount: Int, totalCount: Int) -> Unit,
    orderId: Long,
    context: Context
): OrderSyncAttemptResult {
    // The peer's serial number is used as the token for sending and for log lines.
    val token = peer.profile.sn
    val result = OrderSyncTaskService.sendOrderPlanAndAwaitImportAck(
        database = database,
        manager = manager,
        peerToken = token,
        plan = plan,
        expectedShopToken = expectedShopToken,
        progress = progress
    )
    // A completed result or a non-retryable failure is returned without a second attempt.
    val finalResult = if (result.completed || !result.retryable) {
        result
    } else {
        // Rediscovery failures are swallowed except cancellation, which is rethrown. The fallback
        // hasPeer value is evaluated eagerly and decides the outcome when discovery throws.
        val peerStillConnected = runCatching {
            OrderSyncTaskService.recordDiscoveredPeers(context, manager.discoverPeers())
            manager.hasPeer(peer.profile.sn)
        }.onFailure { cancellation ->
            if (cancellation is CancellationException) throw cancellation
        }.getOrDefault(manager.hasPeer(peer.profile.sn))
        // At most one resend is made, and only while the peer is still known to the manager.
        if (peerStillConnected) {
            OrderSyncTaskService.sendOrderPlanAndAwaitImportAck(
                database = database,
                manager = manager,
                peerToken = token,
                plan = plan,
                expectedShopToken = expectedShopToken,
                progress = progress
            )
        } else {
            result
        }
    }
    // Failures are only logged here; the result is returned to commitPlanToPeers either way.
    if (!finalResult.completed) {
        CoreLogger.w(
            "OrderSyncTaskService",
            "order sync commit ACK failed orderId=$orderId peer=$token retryable=${finalResult.retryable} reason=${finalResult.message}"
        )
    }
    return finalResult
}
