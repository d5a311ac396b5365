/*
 * An IllegalStateException subtype built from a message alone, letting callers catch it
 * separately.
 */
package com.selvero.xyxpos.core.data.sync;

public final class ReplicaReplacementChangedException extends IllegalStateException {
    public ReplicaReplacementChangedException(String message) { super(message); }
}
