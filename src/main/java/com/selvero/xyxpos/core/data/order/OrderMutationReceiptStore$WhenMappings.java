/*
 * Only ordinal 18, PAYMENT_COMMIT, maps to case 1; every other mutation type keeps 0 and matches
 * no case.
 */
package com.selvero.xyxpos.core.data.order;

// Maps OrderMutationType ordinals to switch case indices.
public abstract class OrderMutationReceiptStore$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] is = new int[OrderMutationType.values().length];
        try {
            is[18] = 1;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
    }
}
