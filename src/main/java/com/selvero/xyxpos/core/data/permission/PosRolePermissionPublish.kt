/*
 * Publishes freshly loaded role permissions under the repository lock. It keeps the current
 * snapshot's other data only when its token matches, otherwise it starts from an empty snapshot
 * for the token, and it clears refreshing.
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

private class PosRolePermissionPublish(
    private val token: ShopDataScopeToken,
    private val rolePermissions: LinkedHashMap<Long, Set<String>>,
    private val confirmedRoleIds: Set<Long>?
) : () -> Unit {
    override fun invoke() = synchronized(PosRolePermissionRepository.lock) {
        val current = PosRolePermissionRepository.mutableSnapshot.value.takeIf { it.token == token } ?: PosPermissionSnapshot(token)
        PosRolePermissionRepository.publish(current.copy(roles = rolePermissions, refreshing = false, confirmedRoleIds = confirmedRoleIds))
        PosRolePermissionRepository.restoredToken = token
    }
}
