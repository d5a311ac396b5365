/*
 * Keeps the supported order-source options from a selected set, and reduces the result to
 * ORDER_SOURCE_ALL alone when that option is chosen or when no supported option is left.
 */
package com.selvero.xyxpos.setting;

import com.selvero.xyxpos.setting.bean.SettingOptionKey;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;

/**
 * 营业设置支持的订单来源勾选集合。
 */
public abstract class SettingBusinessPreferenceStore {

    public static final Set<SettingOptionKey> supportedOrderSourceOptions = ArraysKt.toSet(new SettingOptionKey[]{
            SettingOptionKey.ORDER_SOURCE_ALL,
            SettingOptionKey.ORDER_SOURCE_KIOSK,
            SettingOptionKey.ORDER_SOURCE_PAD,
            SettingOptionKey.ORDER_SOURCE_MOBILE_QUICK_ORDER,
            SettingOptionKey.ORDER_SOURCE_MOBILE_TABLE_ORDER
    });

    /**
     * Example: {KIOSK, PAD, an unsupported key} returns {KIOSK, PAD} in input order, while {ALL,
     * KIOSK}, an empty set, or a set with only unsupported keys returns {ALL}. A null options
     * argument throws when the loop iterates it.
     */
    public static Set<SettingOptionKey> normalizeOrderSourceOptions(Set<SettingOptionKey> options) {
        // LinkedHashSet keeps the caller's iteration order and drops any duplicates.
        LinkedHashSet<SettingOptionKey> normalized = new LinkedHashSet<SettingOptionKey>();
        for (SettingOptionKey option : options) {
            if (supportedOrderSourceOptions.contains(option)) {
                normalized.add(option);
            }
        }
        if (normalized.contains(SettingOptionKey.ORDER_SOURCE_ALL) || normalized.isEmpty()) {
            return SetsKt.<SettingOptionKey>setOf(new SettingOptionKey[]{
                    SettingOptionKey.ORDER_SOURCE_ALL
            });
        }
        return normalized;
    }
}
