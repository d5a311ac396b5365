/*
 * Gates a staff action behind a permission check: it either runs the action at once or holds it as
 * the single pending request for an approval dialog. Both run and awaitAuthorization go through
 * dispatch. dispatch captures the session context and reads the permission snapshot. It then takes
 * the device-settings recovery path, the fast path, or stores a pending request. authorize,
 * rejectPending and cancel settle that pending request. Every execution passes through
 * dispatchResolved and perform, which recheck the session and set executingGrant only while the
 * action runs. While a request is pending, any new dispatch closes its caller at once.
 */
package com.selvero.xyxpos.core.ui.authorization

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvero.xyxpos.core.data.permission.PosPermissionCatalog
import com.selvero.xyxpos.core.data.permission.PosPermissionDecision
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume

internal class CoreAuthorizedActionDispatcher(
    canUseAction: (String) -> Boolean,
    val deviceSettingsAuthorization: (String) -> Boolean,
    val staffTerminal: () -> Boolean,
) {
    /**
     * Later steps capture again and compare the result with an earlier capture to detect that the
     * session changed in between; a null capture means there is no usable staff session.
     */
    private val captureContext = { permissionCode: String ->
        CoreAuthorizationContext.capture(
            permissionCode,
            deviceSettingsAuthorization,
            canUseAction,
            staffTerminal
        )
    }
    private val snapshot = PosRolePermissionRepository::peek
    private val now = SystemClock::elapsedRealtime
    private val trace: (String) -> Unit = { CoreLogger.d("StaffAuthorization", it) }
    /**
     * Non-null only while perform is running an action. The previous value is restored afterwards,
     * so nested performs unwind to the outer grant.
     */
    var executingGrant: CoreActionGrant? = null
        private set
    /**
     * Held in Compose state so that a dialog observing it recomposes when a request is stored or
     * cleared.
     */
    var pending: CoreAuthorizedActionRequest? by mutableStateOf(null)
        private set

    fun run(
        code: String,
        isCurrent: () -> Boolean = { true },
        requirePassword: Boolean = false,
        onClose: () -> Unit = {},
        action: () -> Unit
    ) {
        dispatch(code, isCurrent, onClose, action, requirePassword)
    }

    suspend fun awaitAuthorization(
        permissionCode: String,
        shouldExecute: () -> Boolean
    ): Boolean {
        // A null grant means the caller was closed. The coroutine resumes after perform has
        // already returned, so both checks run again because the grant may have gone stale.
        val grant = awaitGrant(permissionCode, shouldExecute) ?: return false
        return shouldExecute() && isGrantCurrent(grant)
    }

    internal suspend fun awaitGrant(
        permissionCode: String,
        shouldExecute: () -> Boolean
    ): CoreActionGrant? = suspendCancellableCoroutine { continuation ->
        // 在 perform 执行期间回传当前授权
        val action = {
            if (continuation.isActive) {
                // This runs inside perform, so executingGrant is the grant that perform has just
                // set for this action.
                continuation.resume(executingGrant)
            }
        }
        dispatch(
            permissionCode = permissionCode,
            shouldExecute = shouldExecute,
            onClose = {
                if (continuation.isActive) {
                    continuation.resume(null)
                }
            },
            execute = action,
            requirePassword = false,
        )
        // Cancels only if the pending request is this coroutine's own action, so another caller's
        // waiting request is left alone.
        continuation.invokeOnCancellation {
            if (pending?.onApproved === action) {
                cancel()
            }
        }
    }

    fun cancel() {
        // pending is cleared before onRejected runs, so a callback that dispatches again does not
        // find a request still pending.
        val request = pending
        pending = null
        request?.onRejected?.invoke()
        request?.let {
            trace(
                "授权取消 requestId=${it.id} permissionCode=${it.code} " +
                    "sessionId=${it.context.sessionId}"
            )
        }
    }

    /**
     * The dialog approved [request] with [approverId] (null when no approver was needed). The
     * request leaves pending first; if the session changed or the caller no longer needs it, the
     * caller is closed instead.
     */
    fun authorize(request: CoreAuthorizedActionRequest, approverId: Long?) {
        // The identity check makes late callbacks from a dialog for a request that was already
        // replaced or cleared do nothing.
        if (pending !== request) return
        pending = null
        trace("授权通过 requestId=${request.id} permissionCode=${request.code} approverId=$approverId")
        // This fails if the session changed, the caller no longer wants the action, the approver
        // is missing from the snapshot, or the grant is no longer current.
        val resolved = dispatchResolved(request.canExecute, request.context, request.code, approverId, request.onApproved)
        if (!resolved) {
            request.onRejected()
        }
    }

    /**
     * Rejects [request] if it is still the pending one; returns whether it was.
     */
    fun rejectPending(request: CoreAuthorizedActionRequest): Boolean {
        if (pending !== request) return false
        pending = null
        request.onRejected()
        trace("授权失效 requestId=${request.id} permissionCode=${request.code}")
        return true
    }

    /**
     * Called when the host leaves composition: a request still waiting there is closed.
     */
    fun cleanupExecutor() {
        cancel()
    }

    private fun dispatch(
        permissionCode: String,
        shouldExecute: () -> Boolean,
        onClose: () -> Unit,
        execute: () -> Unit,
        requirePassword: Boolean,
    ) {
        // The caller is closed without a trace when another request is waiting or when it no
        // longer wants to run.
        if (pending != null || !shouldExecute()) {
            onClose()
            return
        }
        val startedAt = now()
        val context = captureContext(permissionCode)
        if (context == null) {
            trace("授权入口拒绝：无有效员工会话 permissionCode=$permissionCode")
            onClose()
            return
        }
        val operatorId = context.operatorId
        val token = context.token
        val shopId = token.shopId
        val permissionSnapshot = snapshot()
        // The result is UNKNOWN when the snapshot belongs to another token or there is no
        // operator, so a stale snapshot can never open the fast path.
        val decision = if (permissionSnapshot.token == token && operatorId != null) permissionSnapshot.decision(operatorId, permissionCode)
        else PosPermissionDecision.UNKNOWN
        // The id is taken before the path is chosen, so fast-path and recovery runs also use up
        // ids.
        val requestId = nextRequestId.incrementAndGet()
        val costMs = now() - startedAt
        trace(decisionTraceText(requestId, permissionCode, shopId, operatorId, context.sessionId, decision, requirePassword, costMs))
        val isDeviceSettings = deviceSettingsAuthorization(permissionCode)
        // Recovery runs with a null approver and ignores requirePassword. isGrantCurrent accepts
        // such a grant only while the snapshot still allows this recovery.
        val deviceNeedsRecovery = isDeviceSettings &&
            CoreResolvedAuthorization.canRecoverDeviceSettingsWithoutApprover(
                permissionSnapshot,
                permissionCode,
            )
        if (deviceNeedsRecovery) {
            trace(
                "设备设置无人可授权 requestId=$requestId shopId=$shopId sessionId=${context.sessionId} " +
                    "operatorId=$operatorId permissionCode=$permissionCode " +
                    "snapshotShopId=${permissionSnapshot.token?.shopId} refreshing=${permissionSnapshot.refreshing}" +
                    "，免选人免密码"
            )
            val resolved = dispatchResolved(shouldExecute, context, permissionCode, null, execute)
            if (resolved) {
                return
            }
            onClose()
            return
        }
        // 已允许且无需密码时直接执行；设备设置类须为设置操作且不是 pos_settings_devices
        val fastPathEligible = !requirePassword &&
            decision == PosPermissionDecision.ALLOWED && operatorId != null &&
            (!isDeviceSettings || PosPermissionCatalog.settingOperationCodes.contains(permissionCode) && permissionCode != "pos_settings_devices")

        // Example: requirePassword is false, the decision is ALLOWED, the operator is 7 and the
        // code is not a device-settings code, so the action runs with approver 7. With
        // requirePassword true, the same call becomes a pending request.
        if (fastPathEligible) {
            val resolved = dispatchResolved(shouldExecute, context, permissionCode, operatorId, execute)
            if (resolved) {
                return
            }
            onClose()
            return
        }
        // The request keeps canExecute and context so that authorize can recheck them; onRejected
        // closes the caller.
        pending = CoreAuthorizedActionRequest(
            id = requestId,
            code = permissionCode,
            context = context,
            onApproved = execute,
            canExecute = shouldExecute,
            onRejected = onClose,
            isSettingsAction = isDeviceSettings,
            requirePassword = requirePassword,
        )
    }

    /**
     * This only builds the trace text; costMs covers the time spent on context capture and the
     * snapshot decision.
     */
    private fun decisionTraceText(
        requestId: Long,
        permissionCode: String,
        shopId: Long,
        operatorId: Long?,
        sessionId: String?,
        decision: PosPermissionDecision,
        requirePassword: Boolean,
        costMs: Long,
    ): String = "授权判断 requestId=$requestId shopId=$shopId sessionId=$sessionId operatorId=$operatorId " +
        "permissionCode=$permissionCode result=$decision requirePassword=$requirePassword costMs=$costMs"

    // 执行前重新采集会话，并确认调用方仍需要执行
    private fun dispatchResolved(
        shouldExecute: () -> Boolean,
        context: CoreAuthorizationContext,
        permissionCode: String,
        approverId: Long?,
        execute: () -> Unit,
    ): Boolean {
        // A fresh capture that is not equal to the captured context means the session changed, so
        // nothing runs.
        if (context != captureContext(permissionCode) || !shouldExecute()) return false
        return perform(context, permissionCode, approverId, execute)
    }

    private fun perform(
        context: CoreAuthorizationContext,
        permissionCode: String,
        approverId: Long?,
        execute: () -> Unit,
    ): Boolean {
        // A null approverId gives a null approver. An id that is absent from the snapshot aborts
        // the call without running the action.
        val approver = approverId?.let { snapshot().accountsById[it] ?: return false }
        val grant = CoreActionGrant(permissionCode, context, approver)
        if (!isGrantCurrent(grant)) return false
        val previous = executingGrant
        executingGrant = grant
        // finally restores the outer grant even if execute throws.
        try {
            execute()
        } finally {
            executingGrant = previous
        }
        return true
    }

    // 校验授权仍与当前会话、店铺及权限快照一致
    internal fun isGrantCurrent(grant: CoreActionGrant): Boolean {
        val permissionSnapshot = snapshot()
        val sessionToken = permissionSnapshot.token
        val grantToken = grant.context.token
        val operatorId = grant.context.operatorId
        return grant.context == captureContext(grant.code) &&
            grant.approver?.let { approver ->
                sessionToken == grantToken &&
                    (operatorId == null ||
                        permissionSnapshot.accountsById.containsKey(operatorId)) &&
                    permissionSnapshot.accountsById[approver.id] == approver &&
                    permissionSnapshot.decision(approver.id, grant.code) == PosPermissionDecision.ALLOWED
            }
                ?: (
                    deviceSettingsAuthorization(grant.code) &&
                        (sessionToken == null || sessionToken == grantToken) &&
                        CoreResolvedAuthorization.canRecoverDeviceSettingsWithoutApprover(
                            permissionSnapshot,
                            grant.code,
                        )
                    )
    }

    internal companion object {
        /**
         * The counter is shared by every dispatcher, and the first id is 1.
         */
        internal val nextRequestId = AtomicLong()
    }
}
