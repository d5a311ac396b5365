package com.selvero.xyxpos.core.data.permission

/** 角色权限快照。 */
data class ConfirmedRolePermissions(
    val roles: LinkedHashMap<String, Set<String>?>,
    val confirmedRoleIds: Set<String>?,
)
