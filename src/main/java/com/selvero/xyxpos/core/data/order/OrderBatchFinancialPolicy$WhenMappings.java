/*
 * Table translating each OrderApprovalStatus ordinal into the case number a switch jumps to.
 */
package com.selvero.xyxpos.core.data.order;

// Maps OrderApprovalStatus ordinals to switch case indices.
public abstract class OrderBatchFinancialPolicy$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Ordinal 0 gives case 1, 2 gives 2, 3 gives 3 and 1 gives 4; any other ordinal keeps the
        // default 0 and matches no case.
        int[] is = new int[OrderApprovalStatus.values().length];
        try {
            is[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[3] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is[1] = 4;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
    }
}
