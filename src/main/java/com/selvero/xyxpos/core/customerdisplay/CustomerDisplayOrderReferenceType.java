/*
 * Three kinds of order reference: table, dine-in order or pickup.
 */
package com.selvero.xyxpos.core.customerdisplay;

public enum CustomerDisplayOrderReferenceType {
    TABLE,
    DINE_IN_ORDER,
    PICKUP
}
