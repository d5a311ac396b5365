/*
 * Holds a target source string with a list of plans; equals, hashCode and toString are all built
 * from both fields, so both must be non-null when those methods run.
 */
package com.selvero.xyxpos.core.util;

import java.util.ArrayList;

public final class ADTargetCache {
    public final String targetSrc;

    public ADTargetCache(String targetSrc, ArrayList plans) {
        this.targetSrc = targetSrc;
        this.plans = plans;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ADTargetCache)) {
            return false;
        }
        ADTargetCache other = (ADTargetCache) obj;
        return this.targetSrc.equals(other.targetSrc) && this.plans.equals(other.plans);
    }

    public final int hashCode() {
        // Pairs with equals: equal objects give equal sums, e.g. targetSrc hash 2 and plans hash 5
        // give 5 + 62 = 67.
        return this.plans.hashCode() + (this.targetSrc.hashCode() * 31);
    }

    public final String toString() {
        return "ADTargetCache(targetSrc=" + this.targetSrc + ", plans=" + this.plans + ")";
    }

    public final ArrayList plans;
}
