/*
 * Enumerates nine update phases; REQUIRED is the one CoreAppUpdateProgress starts in.
 */
package com.selvero.xyxpos.core.update;

public enum CoreAppUpdatePhase {
    REQUIRED,
    COUNTDOWN,
    CHECKING,
    DOWNLOADING,
    VERIFYING,
    FINISHING_BUSINESS,
    WAITING_PERMISSION,
    INSTALLING,
    FAILED,
}
