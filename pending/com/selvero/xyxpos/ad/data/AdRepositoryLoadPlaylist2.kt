/*
 * Holds three suspend flows. The first switches the local device's type after checking that the
 * local binding and runtime state still match the page's shop scope. The second reopens a recovery
 * dialog for an app update install that is still pending. The third retries or deletes a pending
 * print task. Store reads go through Dispatchers.IO, and the last two flows rethrow
 * CancellationException so that cancellation is not reported as a failure.
 */
package com.selvero.xyxpos.ad.data

import com.selvero.xyxpos.ad.ui.resolve
import com.selvero.xyxpos.ad.ui.requestFailureTextOrNull
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.view.View
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.base.HandlerCompat
import com.selvero.xyxpos.ad.bean.AdDisplayItemUiState
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.device.CoreCurrentDeviceTypeManager
import com.selvero.xyxpos.core.data.order.DeskOpeningCommands
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.CoreLocalDeviceBindingInfo
import com.selvero.xyxpos.core.device.CoreLocalDeviceRuntimeInfo
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.persistence.PendingPrintTask
import com.selvero.xyxpos.core.print.persistence.PendingPrintTaskStore
import com.selvero.xyxpos.core.ui.dialog.CoreActionDialog
import com.selvero.xyxpos.core.ui.dialog.CoreDialogAction
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.update.CoreAppUpdateEngine
import com.selvero.xyxpos.core.update.CoreAppUpdateHostRecovery
import com.selvero.xyxpos.core.update.CoreAppUpdateInstallCoordinator
import com.selvero.xyxpos.core.update.CoreAppUpdateSource
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.toBackendDeviceType
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.order.ConfirmedOpenDeskPageSnapshot
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.JumpDispatchResult
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.update.util.ActivityManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * Reports any mismatch by throwing from error, check or the scope guard rather than by returning a
 * status. The type is first submitted through CoreCurrentDeviceTypeManager and then applied
 * locally through OrderSyncBridge.
 */
internal suspend fun resolveSwitchDeviceType(
    pageScope: ShopDataScopeToken,
    sn: String,
    expectedTypeCode: String,
    targetTypeCode: String
) {
    // Checking the scope before any reads stops a stale page before it touches device state.
    ShopDataScope.requireUnchanged(pageScope)
    val provider = CoreDeviceOnlineStore.provider
    val localBinding = if (provider != null) {
        // The strict binding snapshot is only loaded when an online-store provider exists, and the
        // provider's delegate is cast to PosApplication for it.
        DeviceBindingStore.loadStrictFieldSnapshot(provider.delegate as PosApplication)?.let { snapshot ->
            CoreLocalDeviceBindingInfo(
                snapshot.deviceId,
                snapshot.sn,
                snapshot.name,
                OrderSyncTaskService.currentLocalDeviceType()?.toBackendDeviceType(),
                snapshot.bind,
                OrderSyncTaskService.currentLocalIsHost(),
                snapshot.shopId,
                snapshot.isLocal
            )
        }
    } else {
        // A missing provider and a missing snapshot both end in error, so localBinding is non-null
        // from here on.
        null
    } ?: error("本机设备绑定不存在")
    val deviceId = localBinding.deviceId
    // Every identity field must agree with the page: the same shop, the same sn, a bound flag that
    // is exactly true (null fails), and a positive device id. For example, a deviceId of 0 fails
    // here.
    check(localBinding.shopId == pageScope.shopId && localBinding.sn == sn &&
        localBinding.bound == true && deviceId != null && deviceId > 0L) {
        "本机设备绑定身份不完整"
    }
    val runtimeState = if (CoreDeviceOnlineStore.provider != null) {
        OrderSyncTaskService.currentLocalRuntimeState()
    } else {
        null
    }
    // The runtime info is kept only when its shop, binding generation and sn all match the page
    // token. Otherwise the values from the binding are used below.
    val runtimeInfo = runtimeState
        ?.let { state ->
            CoreLocalDeviceRuntimeInfo(
                state.shopId,
                state.bindingGeneration,
                state.sn,
                state.displayName,
                state.deviceType.toBackendDeviceType(),
                state.isHost?.takeIf { state.roleReady },
                state.roleReady,
                state.serviceOnline
            )
        }
        ?.takeIf { it.shopId == pageScope.shopId && it.bindingGeneration == pageScope.generation && it.sn == sn }
    // The runtime type takes priority over the stored binding type.
    val localTypeCode = if (runtimeInfo != null) runtimeInfo.deviceTypeCode else localBinding.localDeviceTypeCode
    // Accepting the target as well lets a switch that was already applied pass. For example, with
    // expected "A" and target "B", a device that already reports "B" still passes.
    check(localTypeCode == expectedTypeCode || localTypeCode == targetTypeCode) {
        "页面设备类型已失效"
    }
    // The host flag comes from the runtime, which is only non-null when roleReady, then from the
    // binding, and otherwise raises an error.
    val localIsHost = runtimeInfo?.isHost ?: localBinding.localIsHost ?: error("本机主机状态缺失")
    CoreCurrentDeviceTypeManager.submitDeviceType(sn, targetTypeCode, deviceId, localIsHost, pageScope)
    // Checking the scope again after the submit means the local switch is not applied if the scope
    // changed in between.
    ShopDataScope.requireUnchanged(pageScope)
    val dispatchResult = OrderSyncBridge.switchLocalDeviceType(sn, pageScope, targetTypeCode)
    // Every part of the local dispatch must succeed, or the error reports that the submit went
    // through but the local config was not saved.
    check(dispatchResult.isAllSuccess()) {
        "设备用途已提交但本机配置未保存，请重试"
    }
}

internal suspend fun recoverPendingHostInstall(
    onNothingToRecover: () -> Unit,
    source: CoreAppUpdateSource,
    force: Boolean,
    onFailure: (Throwable) -> Unit,
    context: Context
) {
    try {
        // Loading the install record is file or store work, so it runs on the IO dispatcher.
        val record = withContext(Dispatchers.IO) {
            CoreAppUpdateHostRecovery.loadInstallRecord(context, source, force)
        }
        if (record == null) {
            // Apart from the forced failure path in the catch, this is the only place that calls
            // onNothingToRecover.
            onNothingToRecover()
            return
        }
        val state = record.state
        source.requireCurrent()
        // The early returns below (engine busy, an unbounded pending install, no resumed activity)
        // end quietly without calling any callback.
        if (CoreAppUpdateEngine.workInProgress.value) return
        val pending = CoreAppUpdateInstallCoordinator.pending
        if (pending != null && !pending.bounded) return
        val activity = ActivityManager.manager.resumedActivity() ?: return
        // Built from the attempt, state and status, e.g. "3:<state>:<status>". It identifies the
        // record whose dialog was last shown.
        val recordKey = "${record.attempt}:$state:${record.status}"
        // Without force, the same record is not shown twice and a visible dialog is not replaced.
        // Force skips both checks.
        if (!force) {
            if (CoreAppUpdateHostRecovery.shown == recordKey) return
            if (CoreAppUpdateHostRecovery.dialog?.isShowing == true) return
        }
        // The old dialog is dismissed before the new one replaces it. The owning activity is held
        // weakly so the dialog state does not keep it alive.
        CoreAppUpdateHostRecovery.dialog?.dismiss()
        CoreAppUpdateHostRecovery.dialogOwner = WeakReference(activity)
        CoreAppUpdateHostRecovery.shown = recordKey
        // Ordinal 4 picks update_install_cancelled_saved, ordinal 5 picks
        // update_install_failed_saved, and every other state shows update_install_pending_saved.
        val messageRes = when (state.ordinal) {
            4 -> R.string.update_install_cancelled_saved
            5 -> R.string.update_install_failed_saved
            else -> R.string.update_install_pending_saved
        }
        val dialog = CoreActionDialog(
            activity,
            activity.getString(R.string.update_install_recovery_title),
            activity.getString(messageRes, record.version)
        )
        // Cancel does nothing, check again defers to CoreAppUpdateHostRecovery.checkAgain, and
        // retry (flagged true) reinstalls the same record with the caller's onFailure.
        dialog.setActions(
            listOf(
                CoreDialogAction(activity.getString(R.string.update_cancel), { }),
                CoreDialogAction(activity.getString(R.string.update_install_check_again), {
                    CoreAppUpdateHostRecovery.checkAgain()
                }),
                CoreDialogAction(activity.getString(R.string.update_install_retry), {
                    CoreAppUpdateHostRecovery.retryInstall(source, context, record, onFailure)
                }, true)
            )
        )
        dialog.show()
        // Storing the dialog lets later non-forced calls see it through isShowing and skip.
        CoreAppUpdateHostRecovery.dialog = dialog
        CoreLogger.i(
            "CoreAppUpdate",
            "\u5df2\u6062\u590d\u672c\u5730\u5b89\u88c5\u8d23\u4efb\uff0c\u65e0\u9700\u91cd\u65b0\u4e0b\u8f7d record=" + record.json()
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        CoreLogger.e(
            "CoreAppUpdate",
            "\u8bfb\u53d6\u6216\u590d\u6838\u5f85\u5b89\u88c5\u5305\u5931\u8d25\uff0c\u4fdd\u7559\u5b89\u88c5\u8bb0\u5f55",
            e
        )
        // On failure a forced call also receives onNothingToRecover, so a forced caller hears back
        // even when loading throws.
        onFailure(e)
        if (force) onNothingToRecover()
    } finally {
        // Runs on every exit, including the early returns and cancellation. afterLoading is
        // cleared before it is invoked, so a callback that queues a new afterLoading keeps it.
        CoreAppUpdateHostRecovery.loading = null
        val afterLoading = CoreAppUpdateHostRecovery.afterLoading
        CoreAppUpdateHostRecovery.afterLoading = null
        afterLoading?.invoke()
    }
}

internal suspend fun resolvePendingPrintTask(
    context: Context,
    retry: Boolean,
    task: PendingPrintTask,
    token: ShopDataScopeToken,
    processingTask: MutableState<PendingPrintTask?>
) {
    try {
        // The store's result decides success; false gives the retry or delete error text rather
        // than throwing.
        val handled = withContext(Dispatchers.IO) {
            PendingPrintTaskStore.resolve(token, retry, task)
        }
        if (handled) {
            CoreProminentNoticeManager.showSuccess(
                context.getString(if (retry) R.string.setting_print_task_queued else R.string.setting_pending_task_deleted)
            )
        } else {
            CoreProminentNoticeManager.showError(
                context.getString(if (retry) R.string.core_action_print_queue else R.string.core_action_print_missing)
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        CoreLogger.e(
            "PendingPrintTasksDialog",
            "\u5904\u7406\u5f85\u8865\u6253\u8bb0\u5f55\u5931\u8d25 retry=$retry task=$task",
            e
        )
        // Request failure text, resolved against the context, is preferred. Otherwise a generic
        // message is used, chosen by whether this was a retry or a delete.
        val message = requestFailureTextOrNull(e)?.let { text -> resolve(text, context) }
            ?: context.getString(if (!retry) R.string.core_action_print_delete else R.string.core_action_print_queue)
        CoreProminentNoticeManager.showError(message)
    } finally {
        // Cleared on every exit, including cancellation, so the state is never left pointing at
        // this task.
        processingTask.value = null
    }
}
