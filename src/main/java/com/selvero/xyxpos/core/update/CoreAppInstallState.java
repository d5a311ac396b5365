/*
 * Enumerates eight install states; ordinal() follows declaration order, so READY is 0.
 */
package com.selvero.xyxpos.core.update;

public enum CoreAppInstallState {
    READY,
    STAGING,
    SUBMITTED,
    WAITING_USER,
    CANCELLED,
    FAILED,
    INSTALLED,
    PENDING_RECONCILE,
}
