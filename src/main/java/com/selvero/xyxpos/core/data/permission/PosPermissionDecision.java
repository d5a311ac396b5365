/*
 * Three-way permission result that keeps UNKNOWN separate from an explicit DENIED.
 */
package com.selvero.xyxpos.core.data.permission;

public enum PosPermissionDecision {
    ALLOWED,
    DENIED,
    UNKNOWN
}
