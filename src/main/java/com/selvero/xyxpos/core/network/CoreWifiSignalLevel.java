/*
 * Wi-Fi signal levels from weakest to strongest, listed after the disconnected and unknown states.
 */
package com.selvero.xyxpos.core.network;

public enum CoreWifiSignalLevel {
    DISCONNECTED,
    UNKNOWN,
    VERY_WEAK,
    WEAK,
    GOOD,
    STRONG
}
