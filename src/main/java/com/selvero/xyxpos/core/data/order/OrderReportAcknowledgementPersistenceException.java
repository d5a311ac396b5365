/*
 * Unchecked exception that wraps an underlying cause with a message, so callers need not declare
 * it.
 */
package com.selvero.xyxpos.core.data.order;

public final class OrderReportAcknowledgementPersistenceException extends RuntimeException {
    public OrderReportAcknowledgementPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
