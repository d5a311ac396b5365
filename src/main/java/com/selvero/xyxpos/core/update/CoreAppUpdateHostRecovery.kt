/*
 * Decides, on the main thread, whether an unfinished host install record should be resumed,
 * loading and verifying it on the IO dispatcher. changed reacts to install changes: it clears the
 * dialog state when nothing is pending, or re-runs check using the stored context and
 * sourceProvider. check allows one load at a time, and a request made during a load is parked in
 * afterLoading and run once that load ends.
 */
package com.selvero.xyxpos.core.update

import android.app.Activity
import android.content.Context
import com.selvero.xyxpos.core.ui.dialog.CoreActionDialog
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

internal object CoreAppUpdateHostRecovery {
    /**
     * SupervisorJob keeps one failed launch from cancelling later ones, and Main.immediate keeps
     * every field here on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + CoroutineName("CoreAppUpdateRecovery"))
    internal var dialog: CoreActionDialog? = null
    internal var shown: String? = null
    internal var dialogOwner: WeakReference<Activity>? = null
    var context: Context? = null
    internal var loading: Job? = null
    var sourceProvider: (() -> CoreAppUpdateSource?)? = null
    var checkAnother: (() -> Unit)? = null
    internal var afterLoading: (() -> Unit)? = null

    fun changed() {
        scope.launch {
            if (CoreAppUpdateEngine.workInProgress.value) return@launch
            if (CoreAppUpdateInstallCoordinator.pending == null) {
                dialog?.dismiss()
                dialog = null
                shown = null
                dialogOwner = null
                return@launch
            }
            // Until context and sourceProvider are assigned, changed does nothing for a pending
            // install.
            val appContext = context ?: return@launch
            val source = sourceProvider?.invoke() ?: return@launch
            check(appContext, source)
        }
    }

    fun check(
        context: Context,
        source: CoreAppUpdateSource,
        explicit: Boolean = false,
        onFailure: (Throwable) -> Unit = {},
        onNoCandidate: () -> Unit = {},
    ) {
        if (CoreAppUpdateEngine.workInProgress.value) return
        // A pending install whose bounded is false blocks checking, while no pending install lets
        // it go on.
        if (CoreAppUpdateInstallCoordinator.pending?.bounded == false) return
        val pending = loading
        if (pending?.isActive == true) {
            // A non-explicit request never replaces one already queued, but an explicit request
            // overwrites it, so only the latest explicit retry survives.
            if (!explicit && afterLoading != null) return
            afterLoading = { check(context, source, explicit, onFailure, onNoCandidate) }
            return
        }
        loading = scope.launch {
            runCatching {
                // Only an unfinished host install record of this scope that is newer than the installed app is resumed
                val record = withContext(Dispatchers.IO) {
                    val stored = CoreAppUpdateManager.read(context) ?: return@withContext null
                    val current = CoreAppUpdateManager.reconcile(context, stored)
                    val state = current.state
                    // For example, a live non-explicit record in SUBMITTED is skipped, while the
                    // same record with explicit true is resumed.
                    if (current.host && state != CoreAppInstallState.INSTALLED &&
                        current.scope == source.resumeScope &&
                        (explicit || !CoreAppUpdateManager.isLive(current) ||
                            state !in setOf(CoreAppInstallState.SUBMITTED, CoreAppInstallState.WAITING_USER)) &&
                        RxJavaPlugins.isNewAppVersion(CoreAppUpdateManager.installedVersion(context), current.version)
                    ) {
                        // Any throw from these checks reaches onFailure, and onNoCandidate is then
                        // not called.
                        source.requireCurrent()
                        val file = CoreAppUpdateManager.requirePrivatePath(context, current)
                        MultipartBody.Builder(context, 0).verifyDeferred(current.info(source), file)
                        current
                    } else {
                        null
                    }
                }
                // With nothing to resume, the caller goes on (the manager's host check reads the manifest).
                if (record == null) onNoCandidate()
            }.onFailure(onFailure)
            // Clearing loading first matters because this job is still active here; otherwise the
            // queued check would only re-queue itself.
            loading = null
            afterLoading?.also {
                // afterLoading is cleared before the call so the re-run can queue its own
                // follow-up.
                afterLoading = null
                it()
            }
        }
    }
}
