/*
 * Decides whether a collection of synced table names touches settlement configuration. It checks
 * each name against a fixed list of six settlement tables.
 */
package com.selvero.xyxpos.sync.masterdata;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public abstract class MasterDataSettlementImpactPolicy {

    public static final List<String> settlementTableNames = ArraysKt.asList(new String[]{
            "pay_channel",
            "shop_pay_channel",
            "shop_erase_config",
            "shop_additional_fee",
            "shop_tax_fee",
            "shop_service_fee"
    });

    /**
     * The same six names held as a set, used for membership tests.
     */
    public static final Set<String> settlementTableNameSet = CollectionsKt.toSet(settlementTableNames);

    /**
     * Returns true at the first settlement name: {goods, shop_tax_fee} gives true. An empty set
     * gives false, and a null argument throws.
     */
    public static boolean affectsSettlementConfig(LinkedHashSet<String> sync) {
        if (!sync.isEmpty()) {
            for (String item : sync) {
                if (settlementTableNameSet.contains(item)) {
                    return true;
                }
            }
        }
        return false;
    }
}
