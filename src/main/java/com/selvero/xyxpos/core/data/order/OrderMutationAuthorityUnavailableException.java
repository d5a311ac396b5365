/*
 * IllegalStateException subtype carrying only a message, so handlers that catch
 * IllegalStateException also catch it.
 */
package com.selvero.xyxpos.core.data.order;

public final class OrderMutationAuthorityUnavailableException extends IllegalStateException {
    public OrderMutationAuthorityUnavailableException(String message) {
        super(message);
    }
}
