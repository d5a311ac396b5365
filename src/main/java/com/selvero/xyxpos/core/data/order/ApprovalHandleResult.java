/*
 * Two outcomes for approval handling: skip automatic handling, or leave it pending.
 */
package com.selvero.xyxpos.core.data.order;

public enum ApprovalHandleResult {
    SKIP_AUTO,
    PENDING
}
