/*
 * Five granularity levels, from control traffic to full master data, each paired with its G0 to G4
 * wire code.
 */
package com.selvero.xyxpos.sync.metrics;

public enum SyncDistributionGranularity {
    CONTROL("G0"),
    INCREMENTAL("G1"),
    ENTITY_SNAPSHOT("G2"),
    DOMAIN_SNAPSHOT("G3"),
    FULL_MASTER_DATA("G4");
    public final String wireValue;

    SyncDistributionGranularity(String wireValue) {
        this.wireValue = wireValue;
    }
}
