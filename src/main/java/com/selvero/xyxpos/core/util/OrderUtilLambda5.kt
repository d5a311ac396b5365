/*
 * Reports an exception to CoreLogger under the OrderUtil tag, together with shop, order, payment,
 * session and command identifiers. The token, order id, authorization and commit input are
 * captured at construction. When invoked, one identifier is read from each of them, and the
 * exception is passed to the logger rather than rethrown.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderPaymentCommitInput
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalCommitAuthorization
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

internal class OrderUtilLambda5(
    val token: ShopDataScopeToken,
    val orderId: Long,
    val authorization: OrderPaymentLocalCommitAuthorization,
    val input: OrderPaymentCommitInput,
) : Function1<Exception, Unit> {
    override fun invoke(throwable: Exception) {
        val shopId = token.shopId
        val paymentId = authorization.paymentId
        val sessionId = authorization.sessionId
        val commandId = input.commandId
        // The identifiers follow the fixed message text, so one log line ties the failure to a
        // specific order and payment.
        CoreLogger.e(
            "OrderUtil",
            "\u652f\u4ed8\u5df2\u63d0\u4ea4\u4f46\u672c\u673a\u4f1a\u8bdd\u6536\u5c3e\u5931\u8d25 shopId=$shopId" +
                " orderId=$orderId paymentId=$paymentId sessionId=$sessionId commandId=$commandId",
            throwable,
        )
    }
}
