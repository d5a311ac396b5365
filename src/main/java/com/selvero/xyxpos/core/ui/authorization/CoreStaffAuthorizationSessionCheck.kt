/*
 * Decides whether authorization can finish without a PIN. It can do so either by recovering device
 * settings without an approver or by approving as the current operator. It shares its MutableState
 * holders with the PIN check and ends through the same complete call, always passing null for the
 * account because no password is checked here.
 */
package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.permission.PosPermissionDecision
import com.selvero.xyxpos.core.data.permission.PosPermissionSnapshot
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

class CoreStaffAuthorizationSessionCheck(
    private val deviceManagement: Boolean,
    private val snapshot: PosPermissionSnapshot,
    private val permissionCode: String,
    private val maySkipOwnPassword: Boolean,
    private val token: ShopDataScopeToken?,
    private val sessionId: String,
    private val allowBeforeLogin: Boolean,
    private val staffTerminal: Boolean,
    private val latestDismiss: MutableState<() -> Unit>,
    private val completed: MutableState<Boolean>,
    private val error: MutableState<Int?>,
    private val password: MutableState<String>,
    private val latestAuthorized: MutableState<Long?>
) {
    operator fun invoke() {
        // The session is checked first, so a stale dialog is dismissed rather than completed.
        if (!sessionMatches(token, sessionId, deviceManagement, allowBeforeLogin, staffTerminal)) {
            latestDismiss.value()
            return
        }
        // Uses the passed-in snapshot rather than the repository, and completes with neither
        // approver id nor account.
        if (deviceManagement && CoreResolvedAuthorization.canRecoverDeviceSettingsWithoutApprover(snapshot, permissionCode)) {
            complete(
                deviceManagement,
                token,
                permissionCode,
                allowBeforeLogin,
                sessionId,
                completed,
                staffTerminal,
                latestDismiss,
                error,
                password,
                latestAuthorized,
                null,
                null
            )
        } else if (maySkipOwnPassword) {
            // The operator counts only with a live session and an ALLOWED decision in the current
            // repository state; otherwise invoke returns quietly, leaving all state unchanged.
            val operator = currentOperatorSession(staffTerminal, deviceManagement, allowBeforeLogin)?.staffId
                ?.takeIf { staffId ->
                    PosRolePermissionRepository.peek().decision(staffId, permissionCode) ==
                        PosPermissionDecision.ALLOWED
                }
                ?: return
            complete(
                deviceManagement,
                token,
                permissionCode,
                allowBeforeLogin,
                sessionId,
                completed,
                staffTerminal,
                latestDismiss,
                error,
                password,
                latestAuthorized,
                operator,
                null
            )
        }
    }
}
