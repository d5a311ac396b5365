/*
 * Builds, once when the class loads, a table indexed by OrderType ordinal. Ordinals 0, 1 and 2 get
 * branch numbers 1, 2 and 3, and any further ordinal keeps 0.
 */
package com.selvero.xyxpos.core.data.shop;

import com.selvero.xyxpos.core.data.order.OrderType;

public abstract class ShopAdditionalFeeApplicableType$Companion$WhenMappings {

    /** Maps OrderType ordinals to when-branch indices. */
    public static final int[] $EnumSwitchMapping$0;

    static {
        // The length follows the OrderType constant count, so an added constant gets a slot
        // holding 0, meaning no branch.
        int[] mapping = new int[OrderType.values().length];
        try {
            mapping[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        $EnumSwitchMapping$0 = mapping;
    }
}
