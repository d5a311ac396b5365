/*
 * Routes an ORDER_PAYMENT_RESULT business message. It reads the cloud order id, a payment id or
 * transaction id, and the terminal result from the JSON body. It then finds the current shop's
 * pending payment session that resolves to that payment, and passes the message to
 * OrderSyncTaskService.handleMatched or handleUnmatched. Cancellation and membership are checked
 * before parsing and again after the lookup, because the lookup waits on the PayStatus lock and
 * the scope may move on meanwhile.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.QrisPaymentTerminalResult
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage
import kotlinx.coroutines.ensureActive
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

/**
 * The ORDER_PAYMENT_RESULT routing OrderSyncTaskService.receivePaymentResult runs (the first
 * commit kept it in androidx.compose.runtime.RecompositionRunnerCoroutine).
 */
internal class RecompositionRunnerCoroutine {
    internal suspend fun handleOrderPaymentResult(
        context: CoroutineContext,
        manager: MasterSlaveSyncManager,
        shopToken: ShopDataScopeToken,
        message: BusinessMessage,
        database: CoreRoomDatabase
    ) {
        context.ensureActive()
        OrderSyncTaskService.requireMembershipRuntime(manager, shopToken)
        val body = JSONObject(message.body)
        val cloudOrderId = body.getLong("orderId")
        require(cloudOrderId > 0) { "PAYMENT_RESULT_ORDER_ID_INVALID" }
        // optLong yields 0 when the field is absent, so a missing, zero or negative paymentId
        // becomes null. A body with paymentId 0 and transactionId "TX1" still passes the identity
        // check; with neither, it fails with PAYMENT_RESULT_IDENTITY_MISSING.
        val paymentId = body.optLong("paymentId", 0L).takeIf { it > 0 }
        val transactionId = body.optString("transactionId").trim().takeIf(String::isNotBlank)
        require(paymentId != null || transactionId != null) { "PAYMENT_RESULT_IDENTITY_MISSING" }
        val resultValue = body.optString("result")
        // The result is trimmed and compared with entry names ignoring case, so a padded or
        // differently cased name still matches. An empty or unknown result throws
        // PAYMENT_RESULT_STATUS_INVALID.
        val result = QrisPaymentTerminalResult.entries
            .firstOrNull { it.name.equals(resultValue?.trim(), ignoreCase = true) }
            ?: error("PAYMENT_RESULT_STATUS_INVALID")
        // The scan runs while holding the PayStatus monitor, and the first session of the current
        // shop whose resolveRemotePayment gives a non-null match wins.
        val session = synchronized(PayStatus) {
            val shopId = ShopDataScope.requireCurrentShopId()
            PayStatus.loadAll()
                .filter { it.shopId == shopId }
                .firstOrNull { pending ->
                    pending.resolveRemotePayment(
                        paymentId = paymentId,
                        transactionId = transactionId
                    ) != null
                }
        }
        context.ensureActive()
        OrderSyncTaskService.requireMembershipRuntime(manager, shopToken)
        if (session == null) {
            OrderSyncTaskService.handleUnmatched(message, database, cloudOrderId, shopToken, paymentId, context, manager)
            return
        }
        OrderSyncTaskService.handleMatched(session, cloudOrderId, paymentId, transactionId, result, message, context, manager, shopToken)
    }
}
