/*
 * Checks a six-character staff PIN against the selected approver and, on success, finishes the
 * authorization through complete. All state lives in MutableState holders shared with the caller:
 * invoke reads the entered password and the selected approver. On failure it writes an error
 * resource and clears the password. If the session no longer matches, the dialog is dismissed and
 * nothing is checked.
 */
package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.permission.PosPermissionDecision
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.advertisement.R

class CoreStaffAuthorizationPinCheck(
    private val permissionCode: String,
    private val token: ShopDataScopeToken?,
    private val sessionId: String,
    private val password: MutableState<String>,
    private val selectedId: MutableState<Long?>,
    private val completed: MutableState<Boolean>,
    private val deviceManagement: Boolean,
    private val allowBeforeLogin: Boolean,
    private val staffTerminal: Boolean,
    private val latestDismiss: MutableState<() -> Unit>,
    private val error: MutableState<Int?>,
    private val latestAuthorized: MutableState<Long?>
) {
    operator fun invoke(): Unit {
        // Input of any other length is ignored without an error, so five typed digits do nothing
        // until the sixth arrives.
        if (password.value.length != 6) return
        // Once completed is true, later calls return at once, so one grant is never completed
        // twice.
        if (selectedId.value == null || completed.value) return
        if (!sessionMatches(token, sessionId, deviceManagement, allowBeforeLogin, staffTerminal)) {
            latestDismiss.value()
            return
        }
        val account = PosRolePermissionRepository.peek().accountsById[selectedId.value ?: return]
        // The approver must be a known account, have an ALLOWED decision for this permission code
        // and match the short password; any miss takes the failure branch.
        if (account != null &&
            PosRolePermissionRepository.peek().decision(account.id, permissionCode) == PosPermissionDecision.ALLOWED &&
            password.value.matchesAuthorizationShortPassword(account.shortPassword)
        ) {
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
                account.id,
                account
            )
        } else {
            // Clearing the password lets the next six digits trigger a fresh check.
            error.value = R.string.core_authorization_pin_failed
            password.value = ""
            CoreLogger.i(
                "StaffAuthorization",
                "本次操作授权未通过 shopId=${token?.shopId} sessionId=$sessionId permissionCode=$permissionCode approverId=${selectedId.value}"
            )
        }
    }
}
