/*
 * Writes the shop's role permission sets into the key-value cache as one JSON row per role, plus a
 * row listing the confirmed role ids when they are given. invoke checks every precondition while
 * it builds the rows, before it reads the database. It then merges the new rows with the rows kept
 * from the old cache and rewrites the prefix only when the result differs.
 */
package com.selvero.xyxpos.core.data.permission

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.order.retainedRolePermissionCacheRows
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

internal class PosRolePermissionCacheSync(
    private val confirmedRoleIds: Set<Long>?,
    private val rolePermissions: LinkedHashMap<Long, Set<String>>,
    private val token: ShopDataScopeToken
) : () -> Unit {
    override fun invoke() {
        // When a confirmed set is given, every received role must belong to it; a violation throws
        // before anything is written.
        require(confirmedRoleIds == null || rolePermissions.keys.all(confirmedRoleIds::contains))
        val dao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
        val rolePayloads = rolePermissions.map { (roleId, permissions) ->
            require(roleId > 0L)
            require(permissions.all(String::isNotBlank))
            CoreKeyValueEntity(
                key = RolePermissionCacheContract.prefix(token.shopId) + roleId,
                value = JSON.toJSONString(mapOf("shopId" to token.shopId, "roleId" to roleId, "permissions" to permissions.sorted()))
            )
        }
        val requiredRows = rolePayloads + listOfNotNull(
            confirmedRoleIds?.let {
                CoreKeyValueEntity(RolePermissionCacheContract.listKey(token.shopId), JSON.toJSONString(it.sorted()))
            }
        )
        val shopId = token.shopId
        val oldRows = dao.getByKeyPrefix(RolePermissionCacheContract.prefix(shopId))
        val retained = retainedRolePermissionCacheRows(shopId, oldRows, requiredRows)
        val next = retained + requiredRows
        // Rows are compared as key-to-value maps, so row order does not matter, and an identical
        // cache skips the delete and the insert.
        if (oldRows.associate { it.key to it.value } != next.associate { it.key to it.value }) {
            dao.deleteByKeyPrefix(RolePermissionCacheContract.prefix(shopId))
            dao.insertOrReplaceAll(next)
        }
        CoreLogger.i(
            "PosRolePermission",
            "主机权限缓存合并 shopId=$shopId confirmedRoleIds=$confirmedRoleIds " +
                "receivedRoles=${rolePermissions.keys} retainedKeys=${retained.map { it.key }}"
        )
    }
}
