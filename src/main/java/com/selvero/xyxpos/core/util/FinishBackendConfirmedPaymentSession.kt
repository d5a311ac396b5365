/*
 * Settles an order locally once the backend confirms payment, and requires the payment session id
 * recorded when payment started.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** 云端确认已支付后，在本地完成订单结算。 */
internal suspend fun OrderUtil.finishBackendConfirmedPaymentSession(
    database: CoreRoomDatabase,
    orderId: Long,
    dataScopeToken: ShopDataScopeToken,
    startedPaymentSessionId: String?
): Boolean {
    // Null or whitespace-only ids trim to empty, so the require below throws
    // IllegalArgumentException.
    val expectedPaymentSessionId = startedPaymentSessionId?.trim().orEmpty()
    require(expectedPaymentSessionId.isNotEmpty()) { "缺少发起支付时的支付会话" }
    val completed = completeOrderSettlement(
        database = database,
        orderId = orderId,
        expectedPaymentSource = PaymentRequestSource.SELF,
        dataScopeToken = dataScopeToken
    )
    if (!completed) {
        throw IllegalStateException("支付已确认，但本地订单尚未保存完成")
    }
    // Only true reaches here.
    return completed
}
