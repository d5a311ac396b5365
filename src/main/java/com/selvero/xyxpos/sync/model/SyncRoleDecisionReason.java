/*
 * Four reasons recorded for how a device's sync role was decided.
 */
package com.selvero.xyxpos.sync.model;

public enum SyncRoleDecisionReason {
    INDEPENDENT_AD_DISPLAY,
    MASTER_FOUND_IN_CHANNEL,
    PERSISTED_LOCAL_MASTER,
    NO_MASTER_FOUND_WAITS;

    private SyncRoleDecisionReason() {
    }
}
