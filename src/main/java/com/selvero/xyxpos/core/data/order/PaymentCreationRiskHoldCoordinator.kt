package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHold
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearance
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Records and clears the holds that stop new payments for an order while an earlier payment's
 * outcome is unknown. Both return whether the change was accepted.
 */
interface PaymentCreationRiskHoldCoordinator {
    suspend fun upsert(hold: PaymentCreationRiskHold, shopToken: ShopDataScopeToken): Boolean

    suspend fun clear(orderId: Long, clearance: PaymentCreationRiskHoldClearance, shopToken: ShopDataScopeToken): Boolean
}
