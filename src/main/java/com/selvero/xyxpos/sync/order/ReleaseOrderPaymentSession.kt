/*
 * Asks the payment control path to release an order's payment session, sending operation RELEASE
 * with the order and session ids under the expected shop token.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import org.json.JSONObject

internal class ReleaseOrderPaymentSession(
    private val database: CoreRoomDatabase,
    private val expectedShopToken: ShopDataScopeToken
) {
    suspend operator fun invoke(orderId: Long, sessionId: String): Boolean {
        val response = OrderSyncTaskService.paymentControl(
            database = database,
            payload = JSONObject()
                .put("operation", "RELEASE")
                .put("orderId", orderId)
                .put("sessionId", sessionId),
            expectedShopToken = expectedShopToken
        )
        // getBoolean throws if "accepted" is missing or not boolean-valued, rather than returning
        // false.
        return response.getBoolean("accepted")
    }
}
