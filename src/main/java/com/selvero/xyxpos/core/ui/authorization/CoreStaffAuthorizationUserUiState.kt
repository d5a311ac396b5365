/*
 * Display data for one staff member, including optional contact fields and avatar appearance.
 */
package com.selvero.xyxpos.core.ui.authorization

data class CoreStaffAuthorizationUserUiState(
    val id: Long,
    val name: String,
    val jobNumber: String?,
    val phone: String?,
    val avatarText: String,
    val avatarUrl: String?,
    val avatarStartColor: Long
)
