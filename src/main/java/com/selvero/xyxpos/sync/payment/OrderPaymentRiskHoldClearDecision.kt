/*
 * Result of clearing a risk hold: acceptance, resulting lease state, and whether it changed.
 */
package com.selvero.xyxpos.sync.payment

data class OrderPaymentRiskHoldClearDecision(
    val accepted: Boolean,
    val state: OrderPaymentSessionLeaseState?,
    val stateChanged: Boolean
)
