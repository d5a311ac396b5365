/*
 * Handles PackageInstaller result broadcasts for the app's own install attempt. Each broadcast
 * leaves the receiver thread through goAsync onto an IO coroutine, is matched against the stored
 * CoreAppInstallRecord, and becomes a new record state through CoreAppUpdateManager.updateSession,
 * with coordinator and progress calls made on the main thread. A success is only marked SUBMITTED
 * and must pass CoreAppUpdateManager.reconcile before it counts as installed.
 */
package com.selvero.xyxpos.core.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CoreAppInstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // BroadcastReceiver 的回调线程很短，复杂状态更新必须放到 goAsync 后的协程中。
        val pendingResult = goAsync()
        scope.launch {
            try {
                handle(context, intent)
            } catch (e: Exception) {
                // 处理失败时结束当前 attempt，并把进度切到失败态。
                val record = CoreAppUpdateManager.read(context)
                if (record != null) {
                    val attempt = record.attempt
                    val sessionId = record.sessionId
                    withContext(Dispatchers.Main) {
                        CoreAppUpdateManager.finish(attempt, sessionId)
                        CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
                    }
                }
            } finally {
                // 无论结果如何都要释放 PendingResult。
                pendingResult.finish()
            }
        }
    }

    private suspend fun handle(context: Context, intent: Intent) {
        val record = CoreAppUpdateManager.read(context) ?: return
        // 只处理与当前记录的 attempt 和 sessionId 都匹配、且尚未终态的结果。
        if (intent.data?.lastPathSegment != record.attempt) return
        // A missing session extra reads as -1, so it matches only a record whose sessionId is -1.
        if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != record.sessionId) return
        if (record.state in terminal) return
        applyResult(context, record, intent)
    }

    internal suspend fun applyResult(context: Context, record: CoreAppInstallRecord, intent: Intent) {
        val attempt = record.attempt
        val session = record.sessionId
        // A broadcast without a status defaults to STATUS_FAILURE and so ends in the FAILED branch
        // below.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
        CoreLogger.i("CoreAppUpdate", "系统安装结果 status=$status message=$message record=${record.json()}")

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // A null result from updateSession stops handling; a record already terminal comes
            // back unchanged, so confirmation is only requested when the state really is
            // WAITING_USER.
            val waiting = CoreAppUpdateManager.updateSession(context, attempt, session) { current ->
                if (current.state in terminal) current
                else current.copy(state = CoreAppInstallState.WAITING_USER, status = status, message = message)
            } ?: return
            if (waiting.state == CoreAppInstallState.WAITING_USER) {
                // The confirmation intent may be absent, in which case null is passed on.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                withContext(Dispatchers.Main) {
                    CoreAppUpdateCoordinator.requestConfirm(waiting, confirm)
                }
            }
            return
        }

        // SUCCESS 仍需经 reconcile 对账，不能把广播本身当安装事实。
        val settled = CoreAppUpdateManager.updateSession(context, attempt, session) { current ->
            if (current.state in terminal) current
            else current.copy(
                state = when (status) {
                    // Example: STATUS_SUCCESS becomes SUBMITTED, STATUS_FAILURE_ABORTED becomes
                    // CANCELLED, and any other code such as STATUS_FAILURE_CONFLICT becomes
                    // FAILED.
                    PackageInstaller.STATUS_SUCCESS -> CoreAppInstallState.SUBMITTED
                    PackageInstaller.STATUS_FAILURE_ABORTED -> CoreAppInstallState.CANCELLED
                    else -> CoreAppInstallState.FAILED
                },
                status = status,
                message = message,
            )
        } ?: return
        withContext(Dispatchers.Main) { CoreAppUpdateCoordinator.finish(record) }
        // Only a success is reconciled; cancelled and failed results are used as they stand.
        val current = if (status == PackageInstaller.STATUS_SUCCESS) {
            CoreAppUpdateManager.reconcile(context, settled)
        } else settled
        // When the result is not INSTALLED, a record still SUBMITTED is moved to PENDING_RECONCILE
        // while any other state is kept, and progress shows FAILED, also for a user cancel.
        if (current.state != CoreAppInstallState.INSTALLED) {
            if (status == PackageInstaller.STATUS_SUCCESS) {
                CoreAppUpdateManager.updateSession(context, attempt, session) { record ->
                    if (record.state == CoreAppInstallState.SUBMITTED) {
                        record.copy(state = CoreAppInstallState.PENDING_RECONCILE)
                    } else {
                        record
                    }
                }
            }
            withContext(Dispatchers.Main) {
                CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
            }
        }
        CoreAppUpdateHostRecovery.changed()
    }

    private companion object {
        /**
         * WAITING_USER, SUBMITTED and PENDING_RECONCILE are not listed, so a later matching
         * broadcast is still applied to them.
         */
        val terminal = setOf(
            CoreAppInstallState.INSTALLED,
            CoreAppInstallState.CANCELLED,
            CoreAppInstallState.FAILED,
        )
        // SupervisorJob 使单次处理失败不影响后续广播。
        val scope: CoroutineScope = CoroutineScope(
            SupervisorJob() + Dispatchers.IO + CoroutineName("CoreAppInstallResult")
        )
    }
}
