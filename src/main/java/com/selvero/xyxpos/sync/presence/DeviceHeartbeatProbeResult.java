/*
 * Immutable result of a remote heartbeat probe, holding the consecutive miss count and whether the
 * device should be marked offline, compared and hashed by value.
 */
package com.selvero.xyxpos.sync.presence;

/**
 * 远端心跳点名结果。
 */
public final class DeviceHeartbeatProbeResult {
    /**
     * 连续未点名次数
     */
    public final int consecutiveMisses;
    /**
     * 是否达到原地下线阈值
     */
    public final boolean shouldMarkOffline;

    /**
     * Both values are stored as given; the constructor does not derive the offline flag from the
     * miss count.
     */
    public DeviceHeartbeatProbeResult(int consecutiveMisses, boolean shouldMarkOffline) {
        this.consecutiveMisses = consecutiveMisses;
        this.shouldMarkOffline = shouldMarkOffline;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceHeartbeatProbeResult)) {
            return false;
        }
        DeviceHeartbeatProbeResult other = (DeviceHeartbeatProbeResult) o;
        return consecutiveMisses == other.consecutiveMisses && shouldMarkOffline == other.shouldMarkOffline;
    }

    @Override
    public final int hashCode() {
        // Example: 3 misses with shouldMarkOffline true gives 3 * 31 + 1231 = 1324.
        return Integer.hashCode(consecutiveMisses) * 31 + Boolean.hashCode(shouldMarkOffline);
    }

    @Override
    public final String toString() {
        return "DeviceHeartbeatProbeResult(consecutiveMisses=" + consecutiveMisses + ", shouldMarkOffline="
                + shouldMarkOffline + ")";
    }
}
