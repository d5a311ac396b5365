/*
 * Enumerates five role codes, each pairing its own name as a string code with a staff-login flag
 * that only ROLE_CASHIER sets to true.
 */
package com.selvero.xyxpos.core.data.staff;

public enum EmployeeRoleCode {
    ROLE_ADMIN("ROLE_ADMIN", false),
    ROLE_AGENT("ROLE_AGENT", false),
    ROLE_CHAIN("ROLE_CHAIN", false),
    ROLE_SHOP("ROLE_SHOP", false),
    ROLE_CASHIER("ROLE_CASHIER", true);

    public static final UserState.Companion Companion = UserState.Companion;
    public final String code;
    public final boolean staffLoginAllowed;

    EmployeeRoleCode(String code, boolean staffLoginAllowed) {
        this.code = code;
        this.staffLoginAllowed = staffLoginAllowed;
    }
}
