/*
 * Builds two switch tables, one for OrderType and one for ShopScanConfigSource, filled once at
 * class load.
 */
package com.selvero.xyxpos.core.data.order;

import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource;

// Maps OrderType and ShopScanConfigSource ordinals to switch case indices.
public abstract class OrderReceiveSourcePolicy$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;
    public static final int[] $EnumSwitchMapping$1;

    static {
        // OrderType ordinal 0 gives case 1, 2 gives 2 and 1 gives 3.
        int[] is = new int[OrderType.values().length];
        try {
            is[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[1] = 3;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
        // ShopScanConfigSource ordinals 0, 3, 2 and 1 get cases 1 to 4 in that order; any ordinal
        // not listed stays 0.
        int[] is1 = new int[ShopScanConfigSource.values().length];
        try {
            is1[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is1[3] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is1[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is1[1] = 4;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$1 = is1;
    }
}
