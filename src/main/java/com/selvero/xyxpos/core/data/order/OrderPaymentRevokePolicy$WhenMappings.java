/*
 * Builds switch tables for PaymentChannelCode and ShopPayChannelType, each filled once when the
 * class loads.
 */
package com.selvero.xyxpos.core.data.order;

import com.selvero.xyxpos.core.data.payment.PaymentChannelCode;
import com.selvero.xyxpos.core.data.shop.ShopPayChannelType;

// Maps PaymentChannelCode and ShopPayChannelType ordinals to switch case indices.
public abstract class OrderPaymentRevokePolicy$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Ordinals 2, 4, 0, 1 and 3 get cases 1 through 5 in that order; for example, ordinal 4
        // maps to case 2 and ordinal 3 to case 5.
        int[] is = new int[PaymentChannelCode.values().length];
        try {
            is[2] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[4] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[0] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is[1] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            is[3] = 5;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
        // ShopPayChannelType ordinal 1 gives case 1, 0 gives 2 and 2 gives 3.
        int[] is1 = new int[ShopPayChannelType.values().length];
        try {
            is1[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is1[0] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is1[2] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
