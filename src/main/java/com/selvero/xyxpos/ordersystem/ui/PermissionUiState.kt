/*
 * Immutable value pairing a permission string with granted and required flags.
 */
package com.selvero.xyxpos.ordersystem.ui

data class PermissionUiState(
    val permission: String,
    val granted: Boolean,
    val required: Boolean
)
