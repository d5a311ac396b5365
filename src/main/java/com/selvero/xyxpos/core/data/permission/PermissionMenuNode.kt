package com.selvero.xyxpos.core.data.permission

/** 权限菜单树节点。 */
data class PermissionMenuNode(
    val code: String,
    val pidCode: String?,
    val name: String,
    val menuTerminal: PermissionMenuTerminal,
)
