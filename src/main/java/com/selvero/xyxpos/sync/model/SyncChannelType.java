/*
 * Sync channel kinds; LAN is the only one defined.
 */
package com.selvero.xyxpos.sync.model;

public enum SyncChannelType {
    LAN;

    private SyncChannelType() {
    }
}
