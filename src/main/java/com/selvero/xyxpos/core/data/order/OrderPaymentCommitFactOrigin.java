/*
 * Two origins of a payment commit fact: confirmed remotely or confirmed offline.
 */
package com.selvero.xyxpos.core.data.order;

public enum OrderPaymentCommitFactOrigin {
    REMOTE_CONFIRMED,
    OFFLINE_CONFIRMED
}
