/*
 * Carries one held authorization request: its session context and the callbacks that approve,
 * recheck or close it.
 */
package com.selvero.xyxpos.core.ui.authorization

internal data class CoreAuthorizedActionRequest(
    val id: Long,
    val code: String,
    val context: CoreAuthorizationContext,
    val onApproved: () -> Unit,
    val canExecute: () -> Boolean,
    val onRejected: () -> Unit,
    val isSettingsAction: Boolean,
    val requirePassword: Boolean,
)
