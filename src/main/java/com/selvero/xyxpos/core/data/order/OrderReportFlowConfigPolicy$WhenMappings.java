/*
 * Switch table for ShopScanConfigSource with its own case order, separate from
 * OrderReceiveSourcePolicy's table for the same enum.
 */
package com.selvero.xyxpos.core.data.order;

import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource;

// Maps ShopScanConfigSource ordinals to switch case indices.
public abstract class OrderReportFlowConfigPolicy$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Ordinals 2, 1, 0 and 3 map to cases 1 through 4 in that order, so ordinal 0 is case 3
        // here.
        int[] is = new int[ShopScanConfigSource.values().length];
        try {
            is[2] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[0] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is[3] = 4;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
    }
}
