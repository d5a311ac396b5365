package com.selvero.xyxpos.core.data.shop;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;
import androidx.room.RoomOpenHelper$$ExternalSyntheticOutline0;

/**
 * Two revisions are equal only when both counters match, so a change to either counter makes a new
 * revision unequal to the old one.
 */
public final class ShopRuntimeConfigManager$SettlementRevision {


    public final long masterData;

    public final long settlementConfig;

    public ShopRuntimeConfigManager$SettlementRevision(long masterData, long settlementConfig) {
        this.masterData = masterData;
        this.settlementConfig = settlementConfig;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ShopRuntimeConfigManager$SettlementRevision)) {
            return false;
        }
        ShopRuntimeConfigManager$SettlementRevision revision = (ShopRuntimeConfigManager$SettlementRevision) other;
        if (masterData != revision.masterData) {
            return false;
        }
        return settlementConfig == revision.settlementConfig;
    }

    @Override
    public final int hashCode() {
        // Hash is 31 * hash(masterData) + hash(settlementConfig). (1, 2) gives 33, but so does (0,
        // 33), and equals still tells them apart.
        int result = Long.hashCode(masterData) * 31;
        return Long.hashCode(settlementConfig) + result;
    }

    @Override
    public final String toString() {
        StringBuilder builder = Anchor$$ExternalSyntheticOutline0.m(masterData, "SettlementRevision(masterData=",
                ", settlementConfig=");
        return RoomOpenHelper$$ExternalSyntheticOutline0.m(settlementConfig, ")", builder);
    }
}
