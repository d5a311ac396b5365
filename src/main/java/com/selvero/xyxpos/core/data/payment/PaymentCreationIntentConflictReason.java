/*
 * Creation intent conflicts: attempt ID or binding mismatches, a non-PREPARED initial state, or an
 * illegal transition.
 */
package com.selvero.xyxpos.core.data.payment;

/**
 * 创建意图/对象创建事件的冲突原因；不携带 ID、订单、金额等业务内容。
 */
public enum PaymentCreationIntentConflictReason {
    ATTEMPT_ID_CONFLICT,
    ATTEMPT_BINDING_MISMATCH,
    REMOTE_PAYMENT_BINDING_MISMATCH,
    INITIAL_STATE_MUST_BE_PREPARED,
    ILLEGAL_STATE_TRANSITION;
}
