/*
 * An IllegalStateException subtype that carries only a message, so callers can catch it apart from
 * other state errors.
 */
package com.selvero.xyxpos.core.update;

public final class CoreAppUpdateTargetChangedException extends IllegalStateException {
    public CoreAppUpdateTargetChangedException(String str) {
        super(str);
    }
}
