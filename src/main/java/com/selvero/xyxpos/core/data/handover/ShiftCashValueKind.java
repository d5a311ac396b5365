package com.selvero.xyxpos.core.data.handover;

/**
 * Kind of shift cash value.
 */
public enum ShiftCashValueKind {
    /** Reserve cash. */
    CASH_RESERVE,

    /** Modified handover cash. */
    MODIFIED_HANDOVER_CASH,
}
