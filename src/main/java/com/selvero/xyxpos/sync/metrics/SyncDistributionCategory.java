/*
 * Three kinds of distributed sync traffic, each paired with the lowercase string it is written out
 * as.
 */
package com.selvero.xyxpos.sync.metrics;

public enum SyncDistributionCategory {
    BUSINESS_MESSAGE("business_message"),
    DATA_TASK("data_task"),
    TRANSPORT_CONTROL("transport_control");
    public final String wireValue;

    SyncDistributionCategory(String wireValue) {
        this.wireValue = wireValue;
    }
}
