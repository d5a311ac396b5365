/*
 * Nineteen kinds of order change; getCarriesNewItems singles out the three that bring new items.
 */
package com.selvero.xyxpos.core.data.order;

public enum OrderMutationType {
    CREATE_ORDER,
    CREATE_QUICK_ORDER,
    ADD_DISH,
    RETRIEVE_HELD_ORDER,
    UPDATE_REMARK,
    UPDATE_DINERS,
    UPDATE_DINING_TYPE,
    UPDATE_MEMBER,
    UPDATE_SERVICE_STAFF,
    CANCEL_ORDER,
    CANCEL_DISH,
    MOVE_ORDER,
    SPLIT_ORDER,
    UPDATE_SETTLEMENT,
    COMPLETE_SETTLEMENT,
    REVOKE_PAYMENT,
    URGE_DISH,
    REFUND_ORDER,
    PAYMENT_COMMIT;

    /**
     * True only for the first three constants; RETRIEVE_HELD_ORDER and every later constant return
     * false.
     */
    public final boolean getCarriesNewItems() {
        return this == CREATE_ORDER || this == CREATE_QUICK_ORDER || this == ADD_DISH;
    }
}
