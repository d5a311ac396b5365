/*
 * Creation-intent decision outcomes: applied, an idempotent replay, or a conflict.
 */
package com.selvero.xyxpos.core.data.payment;

/**
 * 创建意图状态机决策。
 */
public enum PaymentCreationIntentDecisionType {
    APPLIED,
    IDEMPOTENT_REPLAY,
    CONFLICT;
}
