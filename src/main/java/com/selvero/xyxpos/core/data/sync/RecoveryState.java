/*
 * Holds one public mutable ready flag, false until a caller sets it.
 */
package com.selvero.xyxpos.core.data.sync;

public final class RecoveryState {
    public boolean ready;
}
