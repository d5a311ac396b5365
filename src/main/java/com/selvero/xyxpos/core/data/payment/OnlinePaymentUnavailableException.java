/*
 * Signals that online payment is unavailable, as a ConnectException whose message is always
 * ONLINE_PAYMENT_UNAVAILABLE.
 */
package com.selvero.xyxpos.core.data.payment;

import java.net.ConnectException;

/**
 * 在线收款入口失败。
 *
 * <p>该异常统一表示在线收款不可用，向页面隐藏内部归因。
 */
public final class OnlinePaymentUnavailableException extends ConnectException {

    /** 创建在线收款统一不可用异常。 */
    public OnlinePaymentUnavailableException() {
        super("ONLINE_PAYMENT_UNAVAILABLE");
    }
}
