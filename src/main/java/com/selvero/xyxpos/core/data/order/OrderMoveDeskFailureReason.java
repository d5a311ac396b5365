/*
 * Five reasons reported when moving an order to another desk fails.
 */
package com.selvero.xyxpos.core.data.order;

public enum OrderMoveDeskFailureReason {
    SOURCE_CHANGED,
    ORDER_CHANGED,
    TARGET_OCCUPIED,
    DESK_MISSING,
    AREA_MISSING
}
