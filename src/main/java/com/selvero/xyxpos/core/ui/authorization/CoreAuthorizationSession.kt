package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.permission.PosPermissionSnapshot
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.log.CoreLogger
import java.security.MessageDigest
import java.util.Locale

/**
 * The logged-in staff session an action runs under: only on a staff terminal, only when the login
 * was established in this process, and only for the currently bound shop.
 */
internal fun currentOperatorSession(
    staffTerminal: Boolean,
    deviceSettings: Boolean,
    allowBeforeLogin: Boolean,
): PosStaffLoginSession? {
    if (!staffTerminal) return null
    val session = PosStaffSession.loginSessionState.value ?: return null
    if (!PosStaffSession.isLoginEstablishedInCurrentProcess()) return null
    val token = ShopDataScope.captureTokenOrNull() ?: return null
    return session.takeIf { it.shopId == token.shopId }
}

/**
 * Captures the shop scope and operator for [permissionCode]. Without a bound shop nothing can be
 * authorized. Without an operator session, only non-staff terminals, device settings and actions
 * allowed before login go on, with no operator.
 */
internal fun CoreAuthorizationContext.Companion.capture(
    permissionCode: String,
    deviceSettingsAuthorization: (String) -> Boolean,
    canUseAction: (String) -> Boolean,
    staffTerminal: () -> Boolean,
): CoreAuthorizationContext? {
    val token = ShopDataScope.captureTokenOrNull() ?: return null
    val deviceSettings = deviceSettingsAuthorization(permissionCode)
    val allowBeforeLogin = canUseAction(permissionCode)
    val terminal = staffTerminal()
    val session = currentOperatorSession(terminal, deviceSettings, allowBeforeLogin)
    if (session != null) {
        return CoreAuthorizationContext(token, session.sessionId, session.staffId)
    }
    return if (!terminal || deviceSettings || allowBeforeLogin) {
        CoreAuthorizationContext(token, null, null)
    } else {
        null
    }
}

/**
 * Whether the shop scope and staff session captured when the dialog opened are still current.
 */
internal fun sessionMatches(
    token: ShopDataScopeToken?,
    sessionId: String?,
    deviceManagement: Boolean,
    allowBeforeLogin: Boolean,
    staffTerminal: Boolean,
): Boolean {
    val current = CoreAuthorizationContext.capture(
        "",
        { deviceManagement },
        { allowBeforeLogin },
        { staffTerminal },
    ) ?: return false
    return current.token == token && current.sessionId.orEmpty() == sessionId.orEmpty()
}

/**
 * Finishes an authorization once: a session that changed meanwhile dismisses instead; otherwise
 * the approver (null when none was needed) is handed on and the entry state is cleared.
 */
internal fun complete(
    deviceManagement: Boolean,
    token: ShopDataScopeToken?,
    permissionCode: String,
    allowBeforeLogin: Boolean,
    sessionId: String,
    completed: MutableState<Boolean>,
    staffTerminal: Boolean,
    latestDismiss: MutableState<() -> Unit>,
    error: MutableState<Int?>,
    password: MutableState<String>,
    latestAuthorized: MutableState<Long?>,
    approverId: Long?,
    account: PosStaffAccount?,
) {
    if (completed.value) return
    if (!sessionMatches(token, sessionId, deviceManagement, allowBeforeLogin, staffTerminal)) {
        latestDismiss.value()
        return
    }
    error.value = null
    password.value = ""
    latestAuthorized.value = approverId
    completed.value = true
    // The log records the approver id, never the password.
    CoreLogger.i(
        "StaffAuthorization",
        "本次操作授权通过 shopId=${token?.shopId} sessionId=$sessionId permissionCode=$permissionCode " +
            "approverId=${approverId ?: account?.id}"
    )
}

internal object CoreResolvedAuthorization {
    /**
     * Device settings go on without an approver only when the settled permission snapshot has
     * nobody who may approve the code, so a device without staff data can still be set up.
     */
    fun canRecoverDeviceSettingsWithoutApprover(
        snapshot: PosPermissionSnapshot,
        permissionCode: String,
    ): Boolean = !snapshot.refreshing && snapshot.approvers(permissionCode).isEmpty()
}
