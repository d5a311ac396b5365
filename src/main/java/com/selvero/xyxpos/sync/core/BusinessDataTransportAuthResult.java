/*
 * Five outcomes of a transport authentication check: one acceptance, four rejection reasons.
 */
package com.selvero.xyxpos.sync.core;

public enum BusinessDataTransportAuthResult {
    ACCEPTED,
    PROTOCOL_MISMATCH,
    KEY_UNAVAILABLE,
    KEY_ID_MISMATCH,
    SIGNATURE_INVALID
}
