/*
 * Pairs a local-host flag with masterSn and compares by value: two routes are equal when both
 * fields match, with masterSn compared by equals.
 */
package com.selvero.xyxpos.ordersystem.device;

public final class DeviceBackendRoute {
    public final boolean localHost;
    public final String masterSn;

    public DeviceBackendRoute(boolean localHost, String masterSn) {
        this.localHost = localHost;
        this.masterSn = masterSn;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof DeviceBackendRoute) {
                DeviceBackendRoute route = (DeviceBackendRoute) other;
                if (localHost == route.localHost && masterSn.equals(route.masterSn)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * The flag is hashed first: with localHost true, Boolean.hashCode gives 1231, times 31 is
     * 38161, and masterSn's hash is added to that.
     */
    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(localHost) * 31;
        return masterSn.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "DeviceBackendRoute(localHost=" + localHost + ", masterSn=" + masterSn + ")";
    }
}
