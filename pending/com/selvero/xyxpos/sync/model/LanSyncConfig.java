package com.selvero.xyxpos.sync.model;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;

public final class LanSyncConfig {
    public final int broadcastPort;
    public final String broadcastAddress;
    public final int tcpPort;

    public LanSyncConfig(int broadcastPort, int tcpPort) {
        this.broadcastPort = broadcastPort;
        this.tcpPort = tcpPort;
        this.broadcastAddress = "255.255.255.255";
    }

    public final String getBroadcastAddress() {
        return broadcastAddress;
    }

    public String toString() {
        // The text also reports fixed timeouts that have no fields: discovery 1200 ms, and connect
        // and background connect 3000 ms each.
        StringBuilder broadcastPort = Anchor$$ExternalSyntheticOutline0.m(this.broadcastPort, this.tcpPort, "LanSyncConfig(broadcastPort=", ", tcpPort=", ", discoveryTimeoutMillis=");
        broadcastPort.append(1200);
        broadcastPort.append(", broadcastAddress=");
        return Anchor$$ExternalSyntheticOutline0.m(broadcastPort, broadcastAddress, ", connectTimeoutMillis=3000, backgroundConnectTimeoutMillis=3000)");
    }

    public int hashCode() {
        // The fixed 1200 and 3000 values enter the hash but equals ignores them. Because they
        // never vary, equal configs still hash alike.
        return Anchor$$ExternalSyntheticOutline0.m(3000, Anchor$$ExternalSyntheticOutline0.m(Anchor$$ExternalSyntheticOutline0.m(1200L, Anchor$$ExternalSyntheticOutline0.m(this.tcpPort, Integer.hashCode(this.broadcastPort) * 31, 31), 31), 31, this.broadcastAddress), 31) + Integer.hashCode(3000);
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof LanSyncConfig)) {
                return false;
            }
            LanSyncConfig lanSyncConfig = (LanSyncConfig) obj;
            if (this.broadcastPort != lanSyncConfig.broadcastPort) {
                return false;
            }
            if (this.tcpPort != lanSyncConfig.tcpPort) {
                return false;
            }
            return this.broadcastAddress.equals(lanSyncConfig.broadcastAddress);
        }
        return true;
    }
}
