package com.selvero.xyxpos.core.data.payment;

/**
 * 远程扫码支付权威的最小业务状态；服务端内部错误细节不能影响本地清算状态机。
 */
public enum ScanPaymentQueryStatus {
    /** 远程权威表示用户已支付；本地仍必须用付款提交的原子结果完成最终提交。 */
    PAID,
    /** 远程尚未结束支付，本地继续保留可恢复记录。 */
    WAITING,
    /** 远程已经过期，本地只能终结同一个远程尝试。 */
    EXPIRED,
}
