package com.selvero.xyxpos.core.ui.authorization

/**
 * Spare copy of CoreAuthorizedActionRequest (another variant's fields; nothing constructs it). One pending authorization; isCurrent decides whether its dialog is shown.
 */
internal class CoreAuthorizedActionRequestSpare(
    val id: Long,
    val code: String,
    val context: CoreAuthorizationContext,
    val action: () -> Unit,
    val isCurrent: () -> Boolean,
    val onRejected: (() -> Unit)?,
    val deviceSettings: Boolean,
    val requirePassword: Boolean
)
