/*
 * Holds the repository's ruling on an intent request, and construction fails unless conflictReason
 * is present exactly when type is CONFLICT.
 */
package com.selvero.xyxpos.core.data.payment

/**
 * 支付创建意图申请的仓库裁决。
 */
data class PaymentCreationIntentDecision(
    /** 裁决类型。 */
    val type: PaymentCreationIntentDecisionType,
    /**
     * 裁决所涉及的意图。
     */
    val intent: PaymentCreationIntent,
    /** 冲突原因，仅在类型为冲突时存在。 */
    val conflictReason: PaymentCreationIntentConflictReason?
) {
    init {
        require((type == PaymentCreationIntentDecisionType.CONFLICT) == (conflictReason != null)) {
            "支付创建意图裁决类型与冲突原因不一致"
        }
    }
}
