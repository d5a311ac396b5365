/*
 * Outcome of projecting a backend order locally: applied, unchanged, ignored, or retry later.
 */
package com.selvero.xyxpos.core.data.order;

public enum BackendOrderProjectionDisposition {
    APPLIED,
    UNCHANGED,
    IGNORED,
    RETRY
}
