/*
 * The three reachability states that the monitor and interceptor record.
 */
package com.selvero.xyxpos.core.network;

public enum CoreApiAvailability {
    UNKNOWN,
    AVAILABLE,
    UNAVAILABLE
}
