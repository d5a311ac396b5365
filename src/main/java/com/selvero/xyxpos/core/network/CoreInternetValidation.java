/*
 * Three-valued internet check result, with UNKNOWN kept apart from UNAVAILABLE.
 */
package com.selvero.xyxpos.core.network;

public enum CoreInternetValidation {
    UNKNOWN,
    VALIDATED,
    UNAVAILABLE
}
