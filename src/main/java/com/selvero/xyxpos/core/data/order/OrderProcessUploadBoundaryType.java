/*
 * Four boundary kinds: settle, cancel order, return order and desk closed.
 */
package com.selvero.xyxpos.core.data.order;

public enum OrderProcessUploadBoundaryType {
    SETTLE,
    CANCEL_ORDER,
    RETURN_ORDER,
    DESK_CLOSED
}
