/*
 * Immutable value that pairs a shop id with a generation number. Two tokens are equal only when
 * both fields match, and hashCode uses the same two fields, so tokens work as map or cache keys.
 */
package com.selvero.xyxpos.core.data.shop;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;
import androidx.room.RoomOpenHelper$$ExternalSyntheticOutline0;

public final class ShopDataScopeToken {

    public final long shopId;

    public final long generation;

    public ShopDataScopeToken(long shopId, long generation) {
        this.shopId = shopId;
        this.generation = generation;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ShopDataScopeToken)) {
            return false;
        }
        ShopDataScopeToken token = (ShopDataScopeToken) other;
        // Shop id is compared first, so tokens for different shops differ whatever their
        // generations.
        if (shopId != token.shopId) {
            return false;
        }
        return generation == token.generation;
    }

    public final long getShopId() {
        return shopId;
    }

    @Override
    public final int hashCode() {
        // Example: shopId 1 and generation 2 give 1 * 31 + 2 = 33.
        int result = Long.hashCode(shopId) * 31;
        return Long.hashCode(generation) + result;
    }

    @Override
    public final String toString() {
        StringBuilder builder = Anchor$$ExternalSyntheticOutline0.m(shopId, "ShopDataScopeToken(shopId=",
                ", generation=");
        return RoomOpenHelper$$ExternalSyntheticOutline0.m(generation, ")", builder);
    }
}
