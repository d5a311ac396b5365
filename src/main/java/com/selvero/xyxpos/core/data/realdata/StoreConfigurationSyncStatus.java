/*
 * Six sync states: WAITING, RUNNING, SUCCEEDED, FAILED, TIMED_OUT and NOT_APPLICABLE.
 */
package com.selvero.xyxpos.core.data.realdata;

public enum StoreConfigurationSyncStatus {
    WAITING,
    RUNNING,
    SUCCEEDED,
    FAILED,
    TIMED_OUT,
    NOT_APPLICABLE
}
