/*
 * Tags what an edit to a desk concerns, including cancelling and moving.
 */
package com.selvero.xyxpos.core.data.order;

public enum DeskEditingKind {
    DINERS,
    REMARK,
    MEMBER,
    SERVICE_STAFF,
    CANCEL,
    MOVE
}
