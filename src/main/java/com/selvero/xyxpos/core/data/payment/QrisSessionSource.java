package com.selvero.xyxpos.core.data.payment;

/**
 * QRIS 会话来源，分为 POS 与自助收银。
 */
public enum QrisSessionSource {
    POS,
    SELF
}
