package com.selvero.xyxpos.core.data.payment;

/**
 * 扫码支付取消结果。
 */
public enum ScanPaymentCancelResult {
    /** 本地 QRIS 状态与远程取消均完成。 */
    CANCELED,
    /** 远程权威已完成本地付款提交，不能按本地取消删除尝试。 */
    ALREADY_PAID,
    /** 远程支付已过期；未匹配的本地准备事实必须终结。 */
    EXPIRED,
}
