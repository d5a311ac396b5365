package com.selvero.xyxpos.core.data.goods;

/** Outcome of checking a remote inventory snapshot against local state. */
public enum RemoteInventorySnapshotDecision {
    /**
     * Code that switches on this should handle all four outcomes.
     */
    APPLY,
    IDENTICAL_REPLAY,
    IGNORE_SUPERSEDED,
    REJECT_STALE_OR_CONFLICT,
}
