/*
 * INSTANCE is created eagerly at class load, and the class declares no other members.
 */
package com.selvero.xyxpos.login;

public final class LoginPasswordDialogSlot {
    public static final LoginPasswordDialogSlot INSTANCE = new LoginPasswordDialogSlot();
}
