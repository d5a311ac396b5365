package com.selvero.xyxpos.core.data.permission

/**
 * Keys of the role permission cache in core_key_value: one row per role under
 * `pos.role_permission.<shopId>.<roleId>`, and the confirmed role ids under `...confirmed_list`.
 */
internal object RolePermissionCacheContract {
    fun prefix(shopId: Long): String = "pos.role_permission.$shopId."

    fun listKey(shopId: Long): String = prefix(shopId) + "confirmed_list"
}
