/*
 * Holds a staff account's display, contact and credential fields, where avatarUrl and roleId
 * default to null.
 */
package com.selvero.xyxpos.core.data.staff

data class PosStaffAccount(
    val id: Long,
    val name: String,
    val avatarText: String,
    val role: String,
    val avatarStartColor: Long,
    val avatarEndColor: Long,
    val avatarUrl: String? = null,
    val jobNumber: String,
    val phone: String,
    val shortPassword: String,
    val roleId: Long? = null
)
