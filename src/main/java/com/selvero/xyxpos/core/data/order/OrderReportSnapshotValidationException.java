/*
 * Signals a failed order report snapshot check, always carrying both a message and its cause.
 */
package com.selvero.xyxpos.core.data.order;

/**
 * 订单报表快照校验失败时抛出。
 */
public final class OrderReportSnapshotValidationException extends IllegalArgumentException {
    public OrderReportSnapshotValidationException(String message, Throwable cause) {
        super(message, cause);
    };
}
