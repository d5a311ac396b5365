package com.selvero.xyxpos.sync.model;

public final class LanSyncConfig {
    public final int broadcastPort;
    public final String broadcastAddress;
    public final int tcpPort;

    /**
     * The address a config made without one sends discovery probes to: the limited broadcast, or
     * an address set here (127.0.0.1 keeps discovery on this machine; the subnet is not scanned then).
     */
    public static volatile String defaultBroadcastAddress = "255.255.255.255";

    public LanSyncConfig(int broadcastPort, int tcpPort) {
        this(broadcastPort, tcpPort, defaultBroadcastAddress);
    }

    /** With the address discovery probes are sent to first (the limited broadcast by default). */
    public LanSyncConfig(int broadcastPort, int tcpPort, String broadcastAddress) {
        this.broadcastPort = broadcastPort;
        this.tcpPort = tcpPort;
        this.broadcastAddress = broadcastAddress;
    }

    public final String getBroadcastAddress() {
        return broadcastAddress;
    }

    /** Fixed: how long one discovery window waits for answers. */
    public final long getDiscoveryTimeoutMillis() {
        return 1200L;
    }

    public String toString() {
        // The text also reports fixed timeouts that have no fields: discovery 1200 ms, and connect
        // and background connect 3000 ms each.
        return "LanSyncConfig(broadcastPort=" + this.broadcastPort + ", tcpPort=" + this.tcpPort
                + ", discoveryTimeoutMillis=" + 1200 + ", broadcastAddress=" + this.broadcastAddress
                + ", connectTimeoutMillis=3000, backgroundConnectTimeoutMillis=3000)";
    }

    public int hashCode() {
        // The fixed 1200 and 3000 values enter the hash but equals ignores them. Because they
        // never vary, equal configs still hash alike.
        int result = Integer.hashCode(this.broadcastPort);
        result = result * 31 + Integer.hashCode(this.tcpPort);
        result = result * 31 + Long.hashCode(1200L);
        result = result * 31 + this.broadcastAddress.hashCode();
        result = result * 31 + Integer.hashCode(3000);
        return result * 31 + Integer.hashCode(3000);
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
