/*
 * Checked exception with no message, cause or fields of its own.
 */
package com.selvero.xyxpos.sync.order;

public final class RoleRecoveryDeferredException extends Exception {
}
