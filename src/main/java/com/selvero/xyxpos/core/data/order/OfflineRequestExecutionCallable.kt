/*
 * Runs one queued piece of work chosen by classId: either a wrapped function, or a rebuild of a
 * shop's role permissions from the core key-value store. The rebuild reads the rows under the
 * shop's permission prefix and keeps only well-formed role records. It then reads the separate
 * role-id list and returns both as a ConfirmedRolePermissions. Bad rows are logged and dropped one
 * at a time, so one broken record does not stop the rest. The token is passed to requireUnchanged
 * before, between and after the reads.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.permission.ConfirmedRolePermissions
import com.selvero.xyxpos.core.data.permission.RolePermissionCacheContract
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.Callable

/**
 * target must match classId: a no-argument function for 0 or 1, or a ShopDataScopeToken otherwise;
 * a mismatch throws ClassCastException when call runs, outside any catch.
 */
class OfflineRequestExecutionCallable(
    private val target: Any?,
    private val classId: Int,
) : Callable<Any> {
    // classId 0 and 1 run a wrapped function; any other value restores the cached role permissions of the token's shop.
    override fun call(): Any? = when (classId) {
        0 -> (target as () -> Unit).invoke()
        // Returns whatever the function returns, which may be null.
        1 -> (target as () -> Any?).invoke()
        else -> {
        val token = target as ShopDataScopeToken
        ShopDataScope.requireUnchanged(token)
        val rolePermissions = mutableMapOf<Long, Set<String>>()
        val permissionPrefix = RolePermissionCacheContract.prefix(token.shopId)
        val permissionListKey = RolePermissionCacheContract.listKey(token.shopId)
        CoreDatabaseManager.database.coreKeyValueDao()
            .getByKeyPrefix(permissionPrefix)
            .forEach { entity ->
                val key = entity.key
                val raw = entity.value
                // The list row holds role ids, not a role record, so it is skipped if the prefix
                // query returns it.
                if (key == permissionListKey) return@forEach
                try {
                    val node = JSON.parseObject(raw)
                    // The role id must parse as a positive Long; "0", "-2" or text make
                    // requireNotNull throw, so the row is logged and skipped.
                    val roleId = requireNotNull(
                        node.get("roleId")?.toString()?.toLongOrNull()
                            ?.takeIf { it > 0L }
                    )
                    val storedShopId = node.get("shopId")?.toString()?.toLongOrNull()
                    require(storedShopId == token.shopId)
                    // For roleId 7, the row's key must be exactly the prefix followed by "7", so a
                    // record stored under another role's key is rejected.
                    require(key == "$permissionPrefix$roleId")
                    val permissions = requireNotNull(node.getJSONArray("permissions"))
                    // An empty array is accepted and yields an empty permission set; any
                    // non-string or blank entry rejects the whole row.
                    if (permissions.isNotEmpty()) {
                        permissions.forEach { permission ->
                            require(permission is String && permission.isNotBlank())
                        }
                    }
                    rolePermissions[roleId] = permissions.map { it as String }.toSet()
                } catch (error: Exception) {
                    CoreLogger.e(
                        "PosRolePermission",
                        "恢复角色权限失败 key=$key raw=$raw",
                        error,
                    )
                }
            }
        ShopDataScope.requireUnchanged(token)
        ShopDataScope.requireUnchanged(token)
        val rawList = CoreDatabaseManager.database.coreKeyValueDao()
            .getByKey(permissionListKey)
        // roleIds is null when there is no list row or any element fails; for example, [3,"5",0]
        // fails on 0, while [3,3] gives {3}.
        val roleIds = rawList?.let {
            try {
                val ids = requireNotNull(JSON.parseArray(it.value))
                    .map { value ->
                        requireNotNull(
                            value?.toString()
                                ?.toLongOrNull()
                                ?.takeIf { id -> id > 0L }
                        )
                    }
                    .toSet()
                ShopDataScope.requireUnchanged(token)
                ids
            } catch (error: Exception) {
                CoreLogger.e(
                    "PosRolePermission",
                    "恢复角色列表失败 key=${it.key} raw=${it.value}",
                    error,
                )
                ShopDataScope.requireUnchanged(token)
                null
            }
        }
        // The confirmed permissions are keyed by the role id as text.
        ConfirmedRolePermissions(
            rolePermissions.mapKeysTo(LinkedHashMap()) { it.key.toString() },
            roleIds?.mapTo(LinkedHashSet()) { it.toString() },
        )
    }
    }
}
