/*
 * Exception with one fixed code and no cause. The constructor uses the same literal as the message
 * and as the code field, and getCode returns that field.
 */
package com.selvero.xyxpos.core.data.order;

public final class BackendProjectionRetryException extends IllegalStateException {

    public final String code;

    public BackendProjectionRetryException() {
        super("BACKEND_ORDER_LOCAL_CHANGED_DURING_FETCH", null);
        this.code = "BACKEND_ORDER_LOCAL_CHANGED_DURING_FETCH";
    }

    public final String getCode() {
        return this.code;
    }
}
