/*
 * Eight display states, from IDLE through order, payment, member and advertisement screens.
 */
package com.selvero.xyxpos.core.customerdisplay;

public enum CustomerDisplayMode {
    IDLE,
    ORDER,
    SETTLEMENT,
    PAYMENT,
    MEMBER_SCAN_LOGIN,
    MEMBER_INFO,
    RESULT,
    AD
}
