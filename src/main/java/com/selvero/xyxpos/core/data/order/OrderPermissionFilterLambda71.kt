/*
 * Small helpers that pick one additional amount for selected ids, narrow a permission snapshot to
 * given roles, and build a set-membership predicate.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.permission.PosPermissionSnapshot

import java.math.BigDecimal

internal fun OrderAdditionalRecordEntity.toSelectedAdditionalAmount(additionalIds: Set<Long>): Pair<Long, BigDecimal>? {
    // Returns null when additionalId is null or not selected.
    val selectedId = additionalId?.takeIf { it in additionalIds } ?: return null
    // A null amount counts as zero and negatives clamp to zero, so -5 becomes 0.
    return Pair(selectedId, (additionalAmount ?: BigDecimal.ZERO).max(BigDecimal.ZERO))
}

internal fun PosPermissionSnapshot.filterShared(roleIds: Set<Long>): PosPermissionSnapshot {
    // Roles outside roleIds are dropped, and confirmedRoleIds becomes exactly roleIds.
    val filteredRoles = roles.filterKeys { roleId -> roleId in roleIds }
    return copy(
        roles = filteredRoles,
        confirmedRoleIds = roleIds,
    )
}

internal fun memberOf(values: Set<String>): (String) -> Boolean = { it in values }
