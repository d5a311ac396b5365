/*
 * Decides whether a pending app-install confirmation may still be shown or must be revoked,
 * keeping its job handles and flags as shared state. refresh takes the live record and source from
 * CoreAppUpdateManager; when that record is active with a non-negative sessionId it checks the
 * scope and both sources' requireCurrent. Any exception there cancels the checking and watching
 * jobs and launches revoke. Otherwise it shows the confirmation and starts one watcher that
 * rereads the record and runs the Validate2 check with showing false, looping while watchAgain is
 * set.
 */
package com.selvero.xyxpos.core.update

import com.selvero.xyxpos.core.coroutine.launchIsolated
import android.content.Context

import com.selvero.xyxpos.core.log.CoreLogger

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

internal object CoreAppInstallConfirmationAuthority {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate makes
     * launched bodies run on the main thread.
     */
    internal val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + CoroutineName("CoreAppInstallConfirmation")
    )
    /**
     * refresh returns at once while this is null.
     */
    var application: Context? = null
    var sourceProvider:
    ((Boolean, String) -> CoreAppUpdateSource?)? = null
    /**
     * A null provider or a null result makes requireKnownScope accept any record.
     */
    var scopeProvider: (() -> String?)? = null
    var checking: Job? = null
    var watching: Job? = null
    /**
     * Set when refresh is called while a job is still active, so the running watcher makes one
     * more pass instead of a second watcher starting.
     */
    var watchAgain = false
    /**
     * Only these states count as an install session still in progress.
     */
    internal val active =
        setOf(CoreAppInstallState.SUBMITTED, CoreAppInstallState.WAITING_USER)

    fun requireKnownScope(record: CoreAppInstallRecord) {
        val current = scopeProvider?.invoke() ?: return
        check(record.scope == current) { "APP_UPDATE_INSTALL_SCOPE_CHANGED" }
    }

    fun refresh() {
        val context = application ?: return
        // Pairs the live record with the live source, or null when there is no live record.
        val root = CoreAppUpdateManager.liveRecord?.let { it to CoreAppUpdateManager.liveSource }

        fun showConfirmation() {
            CoreAppUpdateManager.showConfirmation()
            if (checking?.isActive == true || watching?.isActive == true) {
                watchAgain = true
                return
            }

            watching = scope.launchIsolated {
                // 复核期间再次请求刷新时继续下一轮
                do {
                    watchAgain = false
                    // A missing record or source ends the loop.
                    val record = CoreAppUpdateManager.read(context) ?: break
                    val source = sourceProvider?.invoke(record.host, record.version) ?: break
                    CoreAppInstallConfirmationAuthorityValidate2().runCase0(context, record, source, false)
                } while (watchAgain)
            }
        }

        // For example, a record in another state or with sessionId -1 skips the source checks and
        // goes straight to showing.
        if (root == null || root.first.state !in active || root.first.sessionId < 0) {
            showConfirmation()

            return
        }
        try {
            requireKnownScope(root.first)
            val liveSource = root.second
            liveSource?.requireCurrent?.invoke()
            val currentSource =
                sourceProvider?.invoke(root.first.host, root.first.version)
            currentSource?.requireCurrent?.invoke()
        } catch (error: Exception) {
            // 来源已失效：停止监视并撤销当前安装会话
            watchAgain = false
            // Both jobs are stopped before revoking so no watcher pass runs against a session
            // being torn down.
            checking?.cancel()
            watching?.cancel()
            // revoke suspends, so it needs its own coroutine in the scope.
            scope.launchIsolated {
                revoke(context, root.first, error)
            }
            return
        }
        showConfirmation()
    }

    /**
     * Compares every field except state, status and message, so a record that moved from SUBMITTED
     * to WAITING_USER still counts as the same session.
     */
    internal fun sameActiveSession(
        context: Context,
        expected: CoreAppInstallRecord
    ): Boolean {
        val current = CoreAppUpdateManager.read(context) ?: return false
        return current.state in active &&
            current.copy(
                state = expected.state,
                status = expected.status,
                message = expected.message
            ) == expected
    }

    internal suspend fun revoke(
        context: Context,
        record: CoreAppInstallRecord,
        failure: Exception
    ) {
        CoreLogger.e(
            "CoreAppUpdate",
            "撤销来源失效的安装会话，保留有效APK record=${record.json()}",
            failure
        )
        // NonCancellable lets the handler cancel finish even if this coroutine is cancelled
        // meanwhile.
        val revoked = withContext(NonCancellable + Dispatchers.IO) {
            CoreAppUpdateHandler.cancel(context, record)
        }
        // Runs whether or not the handler reported a revocation.
        CoreAppUpdateManager.finish(
            record.attempt,
            record.sessionId
        )
        if (revoked) {
            CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
            CoreAppUpdateHostRecovery.changed()
        }
    }

}
