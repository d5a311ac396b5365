/*
 * Both startup coroutines wait for the startup destination frame first. The receiver path installs
 * host recovery on the main thread, then listens for time ticks. The pipeline pairs each trigger
 * with the engine's work flag. It runs a forced check for a host and a non-forced check for a
 * connected slave. A pending flag holds a changed trigger until no work is in progress.
 */
package com.selvero.xyxpos.core.update

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext

/** 首帧之后在主线程安装主机恢复，再注册整点触发的广播接收器。 */
internal suspend fun Application.registerTimeTickReceiver() {
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    withContext(Dispatchers.Main) {
        setupHostRecovery()
    }
    try {
        val receiver = LocaleChangeReceiver()
        // From API 33 a runtime-registered receiver needs an export flag; a registration failure
        // is only logged and host recovery stays installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                receiver,
                IntentFilter(Intent.ACTION_TIME_TICK),
                Context.RECEIVER_EXPORTED
            )
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(receiver, IntentFilter(Intent.ACTION_TIME_TICK))
        }
    } catch (error: Exception) {
        CoreLogger.e(
            "CoreAppUpdate",
            "注册更新整点触发失败",
            error
        )
    }
}

/** 首帧之后按触发器与工作状态决定是否发起主机或从机的更新检查。 */
internal suspend fun Application.runTriggerPipeline() {
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    // The host identity pairs binding generation with source identity, so a forced host check runs
    // at most once per pair until it fails.
    var checkedHostIdentity: Pair<Long, Any?>? = null
    var latestTrigger: CoreAppUpdateTrigger? = null
    var pending = false
    combine(triggerFlows(), CoreAppUpdateEngine.workInProgress) { trigger, working ->
        trigger to working
    }.collect { (trigger, working) ->
        val host = trigger.host
        withContext(Dispatchers.Main) {
            CoreAppUpdateManager.onTriggerChanged()
        }
        val hostIdentity = trigger.bindingGeneration to trigger.sourceIdentity
        // 触发器有变化时标记待检查
        if (trigger != latestTrigger) {
            latestTrigger = trigger
            pending = true
        }
        if (host == true) {
            CoreAppUpdateHostRecovery.changed()
        }
        if (host != true) {
            checkedHostIdentity = null
        }
        if (host == false && trigger.masterConnected != true) {
            withContext(Dispatchers.Main) {
                CoreAppUpdateManager.releaseHostLeaseInBackground()
            }
        }
        // While work is in progress, pending stays set; combine emits again when workInProgress
        // changes, and the check runs then.
        if (working || !pending) return@collect
        pending = false
        // For example, a host with own connection and identity (3, X) not yet checked runs a
        // forced check. A later trigger that only changes gateRevision keeps (3, X) and skips it.
        // A failed check clears the identity so (3, X) is tried again.
        if (host == true && trigger.ownConnected == true && checkedHostIdentity != hostIdentity) {
            checkedHostIdentity = hostIdentity
            val checked = withContext(Dispatchers.Main) {
                runUpdateCheck(force = true)
            }
            // 检查未完成时保留待检查状态，等待下次触发
            if (!checked) {
                pending = true
                checkedHostIdentity = null
            }
            return@collect
        }
        // A slave check is not deduplicated by identity; it runs on every pending trigger while
        // the master is connected.
        if (host == false && trigger.masterConnected == true) {
            val checked = withContext(Dispatchers.Main) {
                runUpdateCheck(force = false)
            }
            if (!checked) {
                pending = true
            }
        }
    }
}
