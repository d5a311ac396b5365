/*
 * IllegalStateException whose caller-supplied code serves as both the message and the public code
 * field, and which keeps the underlying cause.
 */
package com.selvero.xyxpos.core.data.order;

public final class BackendProjectionIgnoredException extends IllegalStateException {
    public final String code;

    public BackendProjectionIgnoredException(String code, Throwable cause) {
        super(code, cause);
        this.code = code;
    }
}
