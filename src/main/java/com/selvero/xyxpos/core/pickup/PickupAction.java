/*
 * Names the four pickup actions; UNDO_COLLECT reverses a COLLECT.
 */
package com.selvero.xyxpos.core.pickup;

public enum PickupAction {
    CALL,
    COLLECT,
    /** 撤销已取餐 */
    UNDO_COLLECT,
    READY
}
