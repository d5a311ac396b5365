/*
 * Holds private suspend helpers for several UI and data flows: press-state handling for clickable
 * nodes, a spring-driven nested-scroll fling, ad playlist refresh, master device switching,
 * backend order recovery, a polling wait on a deferred result, and printer configuration deletion.
 * The helpers do not call one another; each reads or writes state on its receiver or on shared
 * singletons such as ShopDataScope, AdRuntimePlaylistCache and OrderApproveQueueManager. Several
 * catch broad exceptions but rethrow CancellationException, so coroutine cancellation still
 * propagates instead of being reported as a failure. Shop-scoped flows check the scope again
 * before committing results.
 */
package com.selvero.xyxpos.core.log

import android.os.SystemClock
import android.view.ViewGroup
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.AbstractClickableNode
import androidx.compose.foundation.TapIndicationDelay
import androidx.compose.foundation.gestures.NestedScrollScope
import androidx.compose.foundation.gestures.ScrollableContainerNode
import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.node.requireView
import androidx.compose.ui.node.traverseAncestors
import androidx.compose.ui.unit.Velocity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.ad.bean.AdScreenUiState
import com.selvero.xyxpos.ad.ui.AdMainActivity
import com.selvero.xyxpos.ad.ui.AdRuntimePlaylistCache
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.AutoTableClearCoordinator
import com.selvero.xyxpos.core.data.order.BackendOrderProjectionDisposition
import com.selvero.xyxpos.core.data.order.BackendOrderProjectionResult
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.canBecomeMaster
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.ad.ui.requestFailureTextOrNull
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeUiState
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.fixedAppDevicePurpose
import com.selvero.xyxpos.setting.SettingActivity
import com.hjq.toast.Toaster
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

// Waits for the tap indication delay when inside a scrollable container, then emits the press interaction.
private suspend fun AbstractClickableNode.processPressAtTapIndicationDelay(pressPosition: Offset, interaction: MutableInteractionSource) {
    var insideScrollable = false
    // Returning false from the lambda stops the traversal, so the walk ends at the first enabled
    // scrollable ancestor.
    traverseAncestors(ScrollableContainerNode.TraverseKey) { node ->
        insideScrollable = insideScrollable || (node as ScrollableContainerNode).enabled
        !insideScrollable
    }
    if (!insideScrollable) {
        // Falls back to the hosting view hierarchy.
        var parent = requireView().parent
        // Views whose shouldDelayChildPressedState returns true are treated as scrollable
        // containers too.
        while (parent != null && parent is ViewGroup) {
            if (parent.shouldDelayChildPressedState()) {
                insideScrollable = true
                break
            }
            parent = parent.parent
        }
    }
    if (insideScrollable) {
        delay(TapIndicationDelay)
    }
    val press = PressInteraction.Press(pressPosition)
    interaction.emit(press)
    // The emitted Press is kept on the node so a later release or cancel can refer to the same
    // instance.
    pressInteraction = press
}

// Animates a nested scroll fling from the given velocity.
private suspend fun ScrollingLogic.animateToFling(scope: NestedScrollScope, velocity: Velocity, lastValue: Ref.FloatRef) {
    // The callback receives cumulative values, so each frame scrolls only the difference. For
    // example, values 0, 12 and 30 give deltas of 12 and 18. lastValue must start at 0, the
    // initial value, or the first delta is skewed.
    animate(0f, velocity.toFloat(), 0f, spring()) { value, _ ->
        val delta = value - lastValue.element
        with(scope) { scrollBy(delta.toOffset(), NestedScrollSource.SideEffect) }
        lastValue.element = value
    }
}

// Updates the pressed state, cancelling any previous press.
private suspend fun MutableInteractionSource?.pressIsCancelled(instance: MutableState<PressInteraction.Press?>, pressPosition: Offset) {
    val oldPress = instance.value
    // Cancelling the old press first means observers never see two overlapping presses. With a
    // null receiver nothing is emitted, but the state is still updated.
    if (oldPress != null) {
        this?.emit(PressInteraction.Cancel(oldPress))
        instance.value = null
    }
    val press = PressInteraction.Press(pressPosition)
    this?.emit(press)
    instance.value = press
}

// Refreshes the ad playlist.
private suspend fun AdMainActivity.refresh(reason: String) {
    val startTime = SystemClock.elapsedRealtime()
    CoreLogger.d("AdMainActivity", "ad_playlist_refresh start source=$reason current=${uiState.items.size}")
    // compareAndSet lets only the first on_create refresh in the process request the backend
    // refresh, and only on devices without a fixed purpose. Every later call loads with false.
    val autoRefresh = !resources.getBoolean(R.bool.ad_fixed_device_purpose) && reason == "on_create" && AdMainActivity.startupBackendRefreshAttempted.compareAndSet(false, true)
    val items = try {
        val repository = repository
        repository.loadPlaylist(autoRefresh)
    } catch (throwable: Throwable) {
        if (throwable is CancellationException) {
            throw throwable
        }
        CoreLogger.e("AdMainActivity", "广告列表刷新失败", throwable)
        val elapsed = SystemClock.elapsedRealtime() - startTime
        CoreLogger.d("AdMainActivity", "ad_playlist_refresh finish source=$reason result=error cost=${elapsed}ms")
        // On failure the UI state and the schedule loop are left as they were.
        return
    }
    // The lists are compared by content. An unchanged result keeps the existing list instance, so
    // the playlist cache is not rewritten.
    val changed = items != uiState.items
    uiState = AdScreenUiState(
        items = if (changed) items else uiState.items
    )
    if (changed) {
        val shopId = ShopDataScope.requireCurrentShopId()
        // The shop id is read and immediately checked, so the cached playlist is tagged with the
        // shop that is current at write time.
        ShopDataScope.requireUnchanged(shopId)
        AdRuntimePlaylistCache.cachedPlaylist = AdRuntimePlaylistCache.ScopedPlaylist(shopId, items.toList())
    }
    // Any previous loop is cancelled. A new one starts only if the activity is at least RESUMED,
    // so a refresh while paused leaves no loop running.
    scheduleJob?.cancel(null as CancellationException?)
    if (lifecycle.currentState >= Lifecycle.State.RESUMED) {
        scheduleJob = lifecycleScope.launch { scheduleLoop() }
    }
    val elapsed = SystemClock.elapsedRealtime() - startTime
    CoreLogger.d("AdMainActivity", "ad_playlist_refresh finish source=$reason result=success items=${items.size} cost=${elapsed}ms")
}

// Validates the target device and switches the master device over the LAN.
private suspend fun switchMasterDevice(scopeToken: ShopDataScopeToken, deviceSn: String, deviceId: Long) {
    // stage records which step failed and selects the fallback message when the error carries no
    // request text.
    var stage = "validate"
    try {
        // single throws if no device or more than one device has this sn. That failure is reported
        // as a validation failure.
        val runtimeDevice = CoreDeviceOnlineStore.loadRuntimeDevices(scopeToken).single { it.sn == deviceSn }
        check(runtimeDevice.deviceId != null && runtimeDevice.deviceId == deviceId && runtimeDevice.isOnline)
        check(runtimeDevice.canBecomeMaster())
        ShopDataScope.requireUnchanged(scopeToken)
        stage = "lan_switch"
        val result = OrderSyncBridge.switchMasterDevice(deviceSn)
        // Both an overall success and this device's sn in successSns are required. A partial
        // success counts as a LAN failure.
        check(result.isAllSuccess && result.successSns.contains(deviceSn)) { "同步主机切换失败" }
        CoreLogger.i("DeviceMasterSwitch", "切主完成 shopId=${scopeToken.shopId} sn=$deviceSn deviceId=$deviceId")
    } catch (error: Exception) {
        // Logging comes before the cancellation check, so cancellations are logged as failures
        // too.
        CoreLogger.e("DeviceMasterSwitch", "切主失败 stage=$stage shopId=${scopeToken.shopId} sn=$deviceSn deviceId=$deviceId", error)
        if (error is CancellationException) {
            throw error
        }
        val fallbackText = CoreText.Resource(
            if (stage == "lan_switch") R.string.core_master_switch_lan_failed else R.string.core_master_switch_validation_failed,
            emptyList()
        )
        // Every non-cancellation failure reaches the caller as CoreOperationException, using
        // request text when available and otherwise the stage-specific resource.
        throw CoreOperationException(requestFailureTextOrNull(error) ?: fallbackText, error)
    }
}

// Refreshes backend order facts and recovers pending scan approvals of reported online orders.
private suspend fun CoreRoomDatabase.recoverBackendOrder(orderId: Long, source: BackendOrderRecoverySource): BackendOrderProjectionResult {
    val result = OrderApproveQueueManager.refreshBackendOrderFacts(
        this,
        orderId,
        source,
        false,
        true
    )
    // The source is checked again after the suspending refresh, so a source that is no longer
    // current stops here rather than acting on stale facts.
    source.requireCurrent()
    if (result.disposition !in setOf(BackendOrderProjectionDisposition.APPLIED, BackendOrderProjectionDisposition.UNCHANGED)) {
        // RETRY and any other non-applied disposition are returned unchanged, without attempting
        // approval recovery.
        return result
    }
    val shopId = source.identity.token.shopId
    val order = orderInfoDao().getByIdForShop(orderId, shopId)
    // Recovery is only considered for non-OFFLINE, reported orders whose stored status is not
    // terminal.
    if (order != null
        && order.orderMode != "OFFLINE"
        && order.reported
        && OrderLifecycleStatus.requireFromStorageValue(order.orderStatus) !in OrderLifecycleStatus.terminalStatuses) {
        val details = orderInfoDetailDao().getByOrderId(orderId, shopId)
        // A pending scan approval is a detail still at INIT, sourced from SCAN, with no sourceSn
        // set.
        val hasPendingScanApproval = details.any { detail ->
            detail.approveStatus == "INIT"
                && ShopScanConfigSource.fromValue(detail.source) == ShopScanConfigSource.SCAN
                && detail.sourceSn.isNullOrBlank()
        }
        if (hasPendingScanApproval) {
            val recovery = OrderApproveQueueManager.recoverPendingApprovals(this, orderId, source)
            // If recovery did not finish, or its projection was neither applied nor unchanged, the
            // caller gets RETRY instead of the earlier success.
            if (!recovery.pendingApprovalsRecovered
                || recovery.projection.disposition !in setOf(BackendOrderProjectionDisposition.APPLIED, BackendOrderProjectionDisposition.UNCHANGED)) {
                return BackendOrderProjectionResult(
                    BackendOrderProjectionDisposition.RETRY,
                    "H5_PENDING_APPROVAL_RECOVERY_INCOMPLETE"
                )
            }
        }
    }
    // The check is repeated because recovery also suspends, and the result must not be returned
    // for a source that is no longer current.
    source.requireCurrent()
    return result
}

// Polls the completion while the speech request stays valid.
private suspend fun awaitWithDelay(shouldContinue: () -> Boolean, completion: CompletableDeferred<Boolean>): Boolean {
    // shouldContinue is checked at least every 100 ms. The loop never ends while it stays true and
    // the completion is never completed.
    while (true) {
        if (!shouldContinue()) {
            return false
        }
        val completed = withTimeoutOrNull(100L) { completion.await() }
        // The Boolean result is non-null, so null here only means the 100 ms timeout passed.
        if (completed != null) {
            return completed
        }
    }
}

// Deletes a printer configuration and refreshes the printer settings.
private suspend fun SettingActivity.deletePending(configId: Long, scopeToken: ShopDataScopeToken) {
    try {
        // The delete runs on the IO dispatcher. Failures are handled below on the caller's
        // context.
        withContext(Dispatchers.IO) {
            DiskStorageManager.delete(configId, scopeToken)
        }
    } catch (error: Throwable) {
        if (error is CancellationException) {
            throw error
        }
        // The running flag is cleared on failure too, so another printer operation can be started.
        printerOperationRunning = false
        CoreLogger.e("SettingActivity", "打印机配置删除失败", error)
        Toaster.show(
            requestFailureTextOrNull(error)?.resolve(this)
                ?: getString(R.string.setting_ui_printer_operation_failed)
        )
        return
    }
    printerOperationRunning = false
    // On success the dialog state is cleared and the configs are reloaded, so the deleted entry
    // disappears.
    setPrinterDialogUiState(null)
    loadPrinterConfigs()
    Toaster.show(getString(R.string.setting_ui_printer_deleted))
}
