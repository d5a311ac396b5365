package com.selvero.xyxpos.core.data.payment;

/** 支付创建风险覆盖阶段。 */
public enum PaymentCreationRiskHoldPhase {
    /** 本地创建边界已成功，远程或本地支付副作用尚未开始。 */
    CREATION_RESERVED,
    /** 远程支付创建已绑定本地尝试。 */
    REMOTE_BOUND;
}
