/*
 * Runs a pending forced install through checks, archive verification and handoff to the system
 * installer. evaluate reruns whenever the business-work count or foregroundRevision emits, because
 * both flows are merged into one collector. It returns early unless the source is still current,
 * no verification is running, no business work is active, an activity is resumed and, for a
 * bounded candidate, package installs are allowed. It then launches a verification job that waits
 * for the same business and foreground conditions before calling coreInstallPackage. pending,
 * verifying and verification are shared state changed on the Main.immediate scope, and fail clears
 * pending only for the candidate that failed.
 */
package com.selvero.xyxpos.core.update

import android.content.Context
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.update.util.ActivityManager
import java.io.File
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object CoreAppUpdateInstallCoordinator {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + CoroutineName("CoreAppUpdateInstall"))
    val foregroundRevision = MutableStateFlow(0L)
    var pending: StateLayer? = null
    var verification: Job? = null
    var verifying = false

    init {
        // Each foreground change bumps the counter, so the StateFlow emits a new value and
        // evaluate runs again.
        ActivityManager.manager.foregroundChanged = {
            foregroundRevision.update { it + 1L }
        }
        scope.launch {
            merge(CoreAppUpdateBusinessWork.activeCount, foregroundRevision).collect { evaluate() }
        }
    }

    fun evaluate() {
        val candidate = pending ?: return
        try {
            // A failed cast or a throw from requireCurrent reaches the outer catch and calls fail
            // for this candidate.
            val info = candidate.animatedAlpha as CoreAppUpdateInfo
            (info.source as CoreAppUpdateSource?)?.requireCurrent()
            // Keeps a second verification from starting while one is in flight.
            if (verifying) return
            if (CoreAppUpdateBusinessWork.activeCount.value > 0) {
                CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FINISHING_BUSINESS)
                val active = synchronized(CoreAppUpdateBusinessWork.monitor) {
                    CoreAppUpdateBusinessWork.active.toMap()
                }
                CoreLogger.i("CoreAppUpdate", "强制安装等待已接受业务收尾 version=${info.versionName} active=$active")
                return
            }
            // With no resumed activity it returns and waits for the next foreground emission.
            if (ActivityManager.manager.resumedActivity() == null) return
            if (candidate.bounded) {
                if (!Okio.canInstallPackages(candidate.rippleAlpha as Context)) {
                    return
                }
                // Cleared so the install-permission check runs only once for this candidate.
                candidate.bounded = false
            }
            verifying = true
            CoreAppUpdateProgress.phase(CoreAppUpdatePhase.VERIFYING)
            val previous = verification
            verification = scope.launch {
                // Waits for any earlier verification job to finish cancelling before this one
                // verifies.
                previous?.cancelAndJoin()
                runCatching { SecureManifestVerifier.verifyArchive(candidate.interactions as File) }
                    .onSuccess {
                        // 复核通过后等待业务收尾完成且应用处于前台，再交接安装
                        combine(CoreAppUpdateBusinessWork.activeCount, foregroundRevision) { active, _ ->
                            if (active > 0) {
                                CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FINISHING_BUSINESS)
                            }
                            active == 0 && ActivityManager.manager.resumedActivity() != null
                        }.first { it }
                        // The identity check skips the install if pending was cleared or replaced
                        // while this job was suspended.
                        if (pending === candidate) {
                            try {
                                (candidate.rippleAlpha as Context).coreInstallPackage(candidate.interactions as File, candidate.animatedAlpha as CoreAppUpdateInfo)
                                pending = null
                            } catch (error: Exception) {
                                fail(candidate, error)
                            }
                        }
                    }
                    .onFailure { fail(candidate, Exception(it)) }
                // Runs after success or failure, so later emissions can call evaluate again.
                verifying = false
            }
        } catch (error: Exception) {
            fail(candidate, error)
        }
    }

    fun fail(candidate: StateLayer, error: Exception) {
        // A stale or repeated failure for a candidate that is no longer pending does nothing.
        if (pending !== candidate) return
        pending = null
        CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
        CoreLogger.e("CoreAppUpdate", "强制安装复核或交接失败，保留有效安装包 path=${candidate.interactions}", error)
        (candidate.currentInteraction as (Exception) -> Unit).invoke(error)
        CoreAppUpdateHostRecovery.changed()
    }
}

/**
 * Hands a verified APK to the system installer: the install record is prepared (or the matching one
 * reused) and the package streamed into an installer session, which is then committed.
 */
internal suspend fun Context.coreInstallPackage(file: File, info: CoreAppUpdateInfo) {
    // Only an exact true counts as host, so null is treated as false.
    val host = OrderSyncBridge.localHostState.value == true
    // The install record is prepared on the IO dispatcher, and the phase switches to INSTALLING
    // only after it returns.
    val record = withContext(Dispatchers.IO) { CoreAppUpdateManager.prepareVerified(this@coreInstallPackage, info, file, host) }
    CoreAppUpdateProgress.phase(CoreAppUpdatePhase.INSTALLING)
    CoreLogger.i("CoreAppUpdate", "交接系统安装 version=${info.versionName} path=${file.path}")
    CoreAppUpdateManager.install(this, record, info.source) {}
}
