/*
 * The outcome of a release request: whether it was accepted, the resulting state, and whether that
 * state was written.
 */
package com.selvero.xyxpos.sync.payment

data class OrderPaymentSessionReleaseDecision(
    val accepted: Boolean,
    val state: OrderPaymentSessionLeaseState?,
    val stateChanged: Boolean
)
