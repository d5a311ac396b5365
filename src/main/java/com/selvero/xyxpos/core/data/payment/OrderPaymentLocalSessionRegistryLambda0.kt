/*
 * Wraps one of two compare-and-set writes on a captured snapshot as a Function0, chosen by
 * classId, and returns the Boolean outcome as Any?. Case 0 asks boundary to replace the captured
 * snapshot with null, which releases the session. Every other classId turns a CONSUMED snapshot
 * back into COMMITTING.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionRegistry.SessionKey
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class OrderPaymentLocalSessionRegistryLambda0(
    private val snapshot: OrderPaymentLocalSessionSnapshot,
    private val builder: OrderPaymentLocalSessionRegistry,
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
    private val classId: Int
) : Function0<Any?> {
    override fun invoke(): Any? =
        when (classId) {
            0 -> {
                val currentSnapshot = snapshot
                val key = SessionKey(currentSnapshot.shopId, currentSnapshot.orderId)
                // The captured snapshot is the expected value and null the replacement, so the
                // outcome depends on what boundary holds for this shop and order.
                if (builder.boundary.compareAndSet(
                        database,
                        token,
                        currentSnapshot.shopId,
                        currentSnapshot.orderId,
                        snapshot,
                        null,
                    )
                ) {
                    // a still-registered entry for this key is not expected once the session is released
                    if (builder.parts[key] != null) {
                        throw ClassCastException()
                    }
                    // True only when the swap reported success and parts held no entry for the
                    // key.
                    true
                } else {
                    false
                }
            }
            else -> {
                val currentSnapshot = snapshot
                // The && chain stops at the first false: a snapshot that is not CONSUMED never
                // reaches the database. A stored snapshot at version 5 against a captured version
                // 4 fails the data-class equality and returns false without a write. The successor
                // keeps commitPaymentId and paymentCommitInput, which CONSUMED already requires,
                // so the COMMITTING copy passes its init.
                currentSnapshot.phase == OrderPaymentLocalSessionPhase.CONSUMED &&
                    builder.loadLatest(
                        database,
                        token,
                        SessionKey(currentSnapshot.shopId, currentSnapshot.orderId),
                    ) == currentSnapshot &&
                    builder.boundary.compareAndSet(
                        database,
                        token,
                        currentSnapshot.shopId,
                        currentSnapshot.orderId,
                        currentSnapshot,
                        with(builder) { currentSnapshot.next(OrderPaymentLocalSessionPhase.COMMITTING) },
                    )
            }
        }
}
