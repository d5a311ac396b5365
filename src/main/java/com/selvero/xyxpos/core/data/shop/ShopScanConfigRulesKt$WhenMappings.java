/*
 * Builds, once when the class loads, a table indexed by OrderType ordinal. Ordinal 0 gets 1,
 * ordinal 2 gets 2, ordinal 1 gets 3, and any other ordinal stays 0.
 */
package com.selvero.xyxpos.core.data.shop;

import com.selvero.xyxpos.core.data.order.OrderType;

public abstract class ShopScanConfigRulesKt$WhenMappings {

    /** Maps OrderType ordinals to when-branch indices. */
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[OrderType.values().length];
        try {
            mapping[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Ordinal 2 is assigned before ordinal 1, so here ordinal 2 maps to branch 2 and
            // ordinal 1 to branch 3.
            mapping[2] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[1] = 3;
        } catch (NoSuchFieldError e) {
        }
        $EnumSwitchMapping$0 = mapping;
    }
}
