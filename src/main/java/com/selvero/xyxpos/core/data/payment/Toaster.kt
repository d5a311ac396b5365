/*
 * Decides how a payment-creation intent may change state, and checks a completed-payment
 * confirmation before it is used. directNextStates is the one-step state graph. transition
 * compares a stored intent with an incoming one in a fixed order: attempt id, then order binding,
 * then remote payment id, then the state move. It returns APPLIED with the incoming intent, or
 * IDEMPOTENT_REPLAY or CONFLICT with the stored intent. The confirmation check throws
 * IllegalArgumentException at the first rule that fails.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.order.CompletedPaymentLocalConfirmation
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntent
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentConflictReason
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentDecision
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentDecisionType
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentState
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import java.math.BigDecimal
import java.math.BigInteger
import java.util.ArrayDeque

/** Project code the shrinker had merged into the toast library's Toaster. */
object Toaster {
    /**
     * One-step moves: PREPARED to REQUESTING, REQUESTING to REMOTE_BOUND, REMOTE_BOUND to
     * SUCCEEDED or EXPIRED, and any of those three to CANCELED; SUCCEEDED, EXPIRED and CANCELED
     * have no next state.
     */
    @JvmStatic
    fun directNextStates(state: PaymentCreationIntentState): Set<PaymentCreationIntentState> {
        return when (state) {
            PaymentCreationIntentState.PREPARED -> setOf(
                PaymentCreationIntentState.REQUESTING,
                PaymentCreationIntentState.CANCELED
            )
            PaymentCreationIntentState.REQUESTING -> setOf(
                PaymentCreationIntentState.REMOTE_BOUND,
                PaymentCreationIntentState.CANCELED
            )
            PaymentCreationIntentState.REMOTE_BOUND -> setOf(
                PaymentCreationIntentState.SUCCEEDED,
                PaymentCreationIntentState.EXPIRED,
                PaymentCreationIntentState.CANCELED
            )
            PaymentCreationIntentState.SUCCEEDED,
            PaymentCreationIntentState.EXPIRED,
            PaymentCreationIntentState.CANCELED -> emptySet()
        }
    }

    @JvmStatic
    internal fun requireValidCompletedPaymentLocalConfirmation(confirmation: CompletedPaymentLocalConfirmation) {
        val amountMinorUnit = confirmation.amountMinorUnit
        val canonicalAmount = confirmation.canonicalAmount
        require(confirmation.shopId > 0L && confirmation.orderId > 0L && confirmation.paymentId > 0L) {
            "\u652f\u4ed8\u9996\u6b21\u786e\u8ba4\u6807\u8bb0\u7f3a\u5c11\u5e97\u94fa\u3001\u8ba2\u5355\u6216\u652f\u4ed8\u8eab\u4efd"
        }
        // Surrounding whitespace is refused rather than trimmed, so the stored text is exactly the
        // text that was checked.
        require(canonicalAmount == canonicalAmount.trim()) {
            "\u652f\u4ed8\u9996\u6b21\u786e\u8ba4\u91d1\u989d\u683c\u5f0f\u65e0\u6548"
        }
        val amount = canonicalAmount.toBigDecimalOrNull()
        require(amount != null && amount.signum() > 0) {
            "\u652f\u4ed8\u9996\u6b21\u786e\u8ba4\u91d1\u989d\u5fc5\u987b\u5927\u4e8e\u96f6"
        }
        // The amount must be written in its shortest plain form: "12.5" and "100" pass, but
        // "12.50", "+12.5" and "1e2" fail, because stripping zeros and printing plainly gives
        // "12.5" and "100".
        val normalized = if (amount.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else amount.stripTrailingZeros()
        require(normalized.toPlainString() == canonicalAmount) {
            "\u652f\u4ed8\u9996\u6b21\u786e\u8ba4\u91d1\u989d\u4e0d\u662f\u89c4\u8303\u5341\u8fdb\u5236"
        }
        val currencyScale = confirmation.currencyScale
        // Scale must be 0 to 3 decimal places, and the frozen minor-unit amount must be positive.
        require(currencyScale >= 0 && currencyScale < 4 && amountMinorUnit > 0L) {
            "\u652f\u4ed8\u9996\u6b21\u786e\u8ba4\u51bb\u7ed3\u5e01\u79cd\u89c4\u5219\u65e0\u6548"
        }
        // The decimal amount, converted with the frozen scale and calculation rule, must equal the
        // stored minor-unit amount, so the two forms cannot disagree.
        require(
            CoreMoneyFormatter.toMinorUnit(amount, currencyScale, confirmation.currencyCalculation) == amountMinorUnit
        ) {
            "\u652f\u4ed8\u9996\u6b21\u786e\u8ba4\u91d1\u989d\u4e0e\u51bb\u7ed3\u6700\u5c0f\u8d27\u5e01\u5355\u4f4d\u4e0d\u4e00\u81f4"
        }
        require(confirmation.payTime.isNotBlank()) {
            "\u652f\u4ed8\u9996\u6b21\u786e\u8ba4\u65f6\u95f4\u4e0d\u80fd\u4e3a\u7a7a"
        }
        require(confirmation.actor.isNotBlank()) {
            "\u652f\u4ed8\u9996\u6b21\u786e\u8ba4\u64cd\u4f5c\u4eba\u4e0d\u80fd\u4e3a\u7a7a"
        }
    }

    @JvmStatic
    fun transition(
        from: PaymentCreationIntent,
        to: PaymentCreationIntent
    ): PaymentCreationIntentDecision {
        // Identity is checked first, so a different attempt reports ATTEMPT_ID_CONFLICT even when
        // its binding also differs.
        if (from.attemptId != to.attemptId) {
            return PaymentCreationIntentDecision(
                PaymentCreationIntentDecisionType.CONFLICT,
                from,
                PaymentCreationIntentConflictReason.ATTEMPT_ID_CONFLICT
            )
        }
        // Amounts are compared with compareTo, so 10.0 and 10.00 count as the same binding.
        if (
            from.shopId != to.shopId ||
            from.orderId != to.orderId ||
            from.orderRevision != to.orderRevision ||
            from.amount.compareTo(to.amount) != 0
        ) {
            return PaymentCreationIntentDecision(
                PaymentCreationIntentDecisionType.CONFLICT,
                from,
                PaymentCreationIntentConflictReason.ATTEMPT_BINDING_MISMATCH
            )
        }
        val directTransition = directNextStates(from.state).contains(to.state)
        val sameState = from.state == to.state
        // True when the incoming state is the stored one or lies before it (the stored state is reachable from it).
        var alreadyReached = true
        if (!sameState) {
            alreadyReached = false
            // Breadth-first walk forward from the incoming state; reaching the stored state means
            // the incoming state is older. For example, stored REMOTE_BOUND and incoming
            // REQUESTING meet in one step.
            val visited = linkedSetOf(to.state)
            val pending = ArrayDeque<PaymentCreationIntentState>()
            pending.add(to.state)
            search@ while (pending.isNotEmpty()) {
                val current = pending.removeFirst()
                for (next in directNextStates(current)) {
                    if (next == from.state) {
                        alreadyReached = true
                        break@search
                    }
                    if (visited.add(next)) pending.add(next)
                }
            }
        }
        val fromRemotePaymentId = from.remotePaymentId
        val toRemotePaymentId = to.remotePaymentId
        // When both intents carry an id, the ids must match. An id may first appear only through a
        // direct move into REMOTE_BOUND. An id the stored intent has but the incoming one lacks is
        // allowed only on a replay.
        val remoteBindingConflict = if (fromRemotePaymentId != null && toRemotePaymentId != null) {
            fromRemotePaymentId != toRemotePaymentId
        } else if (fromRemotePaymentId == null && toRemotePaymentId != null) {
            // A skipped step with an id, such as PREPARED straight to REMOTE_BOUND, is reported
            // here as a binding mismatch before the state check is reached.
            !directTransition || to.state != PaymentCreationIntentState.REMOTE_BOUND
        } else if (fromRemotePaymentId != null && toRemotePaymentId == null) {
            // For example, stored REMOTE_BOUND with an id and incoming SUCCEEDED without one
            // conflicts, so later states must keep carrying the id.
            !alreadyReached
        } else {
            false
        }
        if (remoteBindingConflict) {
            return PaymentCreationIntentDecision(
                PaymentCreationIntentDecisionType.CONFLICT,
                from,
                PaymentCreationIntentConflictReason.REMOTE_PAYMENT_BINDING_MISMATCH
            )
        }
        // A replay returns the stored intent, so a repeated or late message never rolls the state
        // back.
        if (sameState || alreadyReached) {
            return PaymentCreationIntentDecision(PaymentCreationIntentDecisionType.IDEMPOTENT_REPLAY, from, null)
        }
        // Any move that is neither a replay nor one step ahead, such as CANCELED to SUCCEEDED, is
        // illegal.
        return if (directTransition) {
            PaymentCreationIntentDecision(PaymentCreationIntentDecisionType.APPLIED, to, null)
        } else {
            PaymentCreationIntentDecision(
                PaymentCreationIntentDecisionType.CONFLICT,
                from,
                PaymentCreationIntentConflictReason.ILLEGAL_STATE_TRANSITION
            )
        }
    }
}
