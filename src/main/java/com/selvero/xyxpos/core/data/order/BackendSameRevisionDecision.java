/*
 * Verdicts: apply as new, newer or refresh; ignore as stale; or leave unchanged.
 */
package com.selvero.xyxpos.core.data.order;

public enum BackendSameRevisionDecision {
    APPLY_NEW,
    APPLY_NEWER,
    APPLY_REFRESH,
    IGNORE_STALE,
    UNCHANGED
}
