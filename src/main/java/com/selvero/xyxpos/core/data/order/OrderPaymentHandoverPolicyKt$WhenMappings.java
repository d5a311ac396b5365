/*
 * Switch table for PayStatus whose case numbers follow ordinals 1, 2 and 3, then 0.
 */
package com.selvero.xyxpos.core.data.order;

import com.selvero.xyxpos.core.data.payment.PayStatus;

// Maps PayStatus ordinals to switch case indices.
public abstract class OrderPaymentHandoverPolicyKt$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Ordinal 1 gives case 1, 2 gives 2, 3 gives 3 and 0 gives 4; any further ordinal stays 0
        // and matches no case.
        int[] is = new int[PayStatus.values().length];
        try {
            is[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[3] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is[0] = 4;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
    }
}
