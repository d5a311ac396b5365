/*
 * An IllegalStateException subtype that only passes its message upward.
 */
package com.selvero.xyxpos.core.preference;

public final class SecretSlotWaitTimeoutException extends IllegalStateException {
    public SecretSlotWaitTimeoutException(String message) {
        super(message);
    }
}
