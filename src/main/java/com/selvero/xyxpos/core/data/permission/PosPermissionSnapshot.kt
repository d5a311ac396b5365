/*
 * Holds one shop scope's staff accounts, role permission sets and approver lists, and answers
 * whether an account may use a permission code. decision checks in a fixed order, so an unknown
 * account or a blank code gives UNKNOWN before any role rule applies; approvers reuses decision to
 * filter its candidates.
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffAccount

data class PosPermissionSnapshot(
    val token: ShopDataScopeToken? = null,
    val revision: Long = 0L,
    val accountsById: Map<Long, PosStaffAccount> = emptyMap(),
    val roles: Map<Long, Set<String>> = emptyMap(),
    val approversByPermission: Map<String, List<PosStaffAccount>> = emptyMap(),
    val refreshing: Boolean = false,
    val confirmedRoleIds: Set<Long>? = null
) {
    /** A null confirmedRoleIds skips the role check; an empty one denies every code. */
    fun decision(accountId: Long, code: String): PosPermissionDecision {
        val account = accountsById[accountId] ?: return PosPermissionDecision.UNKNOWN
        if (code.isBlank()) return PosPermissionDecision.UNKNOWN
        if (confirmedRoleIds?.isEmpty() == true) return PosPermissionDecision.DENIED
        val roleId = account.roleId
        return when {
            // A role outside the confirmed set is denied even if roles still lists the code: with
            // confirmed {3}, roleId 5 gives DENIED.
            roleId != null && confirmedRoleIds != null && roleId !in confirmedRoleIds -> PosPermissionDecision.DENIED
            roleId == null -> PosPermissionDecision.UNKNOWN
            // A role whose permissions are not loaded gives UNKNOWN, not DENIED.
            roles[roleId] == null -> PosPermissionDecision.UNKNOWN
            code in roles[roleId].orEmpty() -> PosPermissionDecision.ALLOWED
            else -> PosPermissionDecision.DENIED
        }
    }

    fun approvers(code: String): ArrayList<PosStaffAccount> =
        approversByPermission[code].orEmpty().filterTo(ArrayList()) { decision(it.id, code) == PosPermissionDecision.ALLOWED }
}
