/*
 * Immutable value holding a battery level and charging and present flags. Equality, hashing and
 * the text form each use all three fields. The no-argument constructor gives level 0, not charging
 * and present.
 */
package com.selvero.xyxpos.core.ui.battery;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;

public final class CoreBatteryState {
    public final boolean charging;
    public final int level;
    public final boolean present;

    public CoreBatteryState(int level, boolean charging, boolean present) {
        this.level = level;
        this.charging = charging;
        this.present = present;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CoreBatteryState)) {
            return false;
        }
        CoreBatteryState coreBatteryState = (CoreBatteryState) obj;
        if (this.level != coreBatteryState.level) {
            return false;
        }
        if (this.charging != coreBatteryState.charging) {
            return false;
        }
        return this.present == coreBatteryState.present;
    }

    public final int hashCode() {
        // Folds level, then charging, then present with multiplier 31, so objects that are equal
        // always hash the same.
        return Boolean.hashCode(this.present) + Anchor$$ExternalSyntheticOutline0.m(Integer.hashCode(this.level) * 31, 31, this.charging);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("CoreBatteryState(level=");
        sb.append(this.level);
        sb.append(", charging=");
        sb.append(this.charging);
        sb.append(", present=");
        // For example, this prints CoreBatteryState(level=80, charging=true, present=false).
        return Anchor$$ExternalSyntheticOutline0.m(sb, this.present, ")");
    }

    public CoreBatteryState() {
        // Defaults are level 0, charging false and present true.
        this(0, false, true);
    }
}
