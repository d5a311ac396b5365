/*
 * Member gender values: MALE, FEMALE, with UNKNOWN as the third value.
 */
package com.selvero.xyxpos.core.customerdisplay;

public enum CustomerDisplayMemberGender {
    MALE,
    FEMALE,
    UNKNOWN
}
