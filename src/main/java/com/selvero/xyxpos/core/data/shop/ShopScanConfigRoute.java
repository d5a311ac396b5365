/*
 * Value object that pairs an OrderType with a ShopScanConfigMode. Equality, hashCode and toString
 * all use exactly these two fields, so a route can act as a map key.
 */
package com.selvero.xyxpos.core.data.shop;

import com.selvero.xyxpos.core.data.order.OrderType;

public final class ShopScanConfigRoute {


    public final OrderType type;

    public final ShopScanConfigMode mode;

    public ShopScanConfigRoute(OrderType type, ShopScanConfigMode mode) {
        this.type = type;
        this.mode = mode;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ShopScanConfigRoute)) {
            return false;
        }
        ShopScanConfigRoute route = (ShopScanConfigRoute) other;
        // Fields are compared by reference, which matches equal values only when each value is a
        // single shared instance, as OrderType enum constants are.
        if (type != route.type) {
            return false;
        }
        return mode == route.mode;
    }

    @Override
    public final int hashCode() {
        // hashCode calls hashCode on both fields, so it needs type and mode to be non-null.
        int result = type.hashCode() * 31;
        return mode.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "ShopScanConfigRoute(type=" + type + ", mode=" + mode + ")";
    }
}
