/*
 * Decision for a manual queue entry: upsert as init, keep the terminal state, or conflict.
 */
package com.selvero.xyxpos.core.data.order;

public enum BackendProcessManualQueueDecision {
    UPSERT_INIT,
    TERMINAL_UNCHANGED,
    CONFLICT
}
