/*
 * Handles several sync and settings actions, each of which rethrows coroutine cancellation instead
 * of treating it as an ordinary failure. A database bootstrap message is received only after an
 * origin check passes. Guarded blocks run only after authorization checks. Pickup-screen and
 * printer changes are submitted, and failures are reported or rolled back. Device cards are built
 * from the device directory and published only while the shop data scope captured at the start is
 * still current.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreOfflineDeviceNotices
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionDispatcher
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.SettingActivity
import com.selvero.xyxpos.setting.SettingShopDeviceRepository
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.recovery.DatabaseBootstrapExchange
import com.hjq.toast.Toaster
import com.selvero.xyxpos.sync.order.OrderSyncMessageHandler.Companion.validateOrigin
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Applies a DATABASE_BOOTSTRAP control message from peer (see DatabaseBootstrapExchange.receive); failures are logged. */
internal suspend fun OrderSyncTaskService.applyDatabaseControl(
    message: BusinessMessage,
    peer: SyncPeer,
    profile: SyncDeviceProfile,
    deviceContext: DeviceControlRequestContext,
    force: Boolean
) {
    // Origin is validated once before receiving, and the same check is passed twice as callbacks
    // so the exchange can re-run it later.
    runCatching {
        validateOrigin(deviceContext, force, profile)
        // The key joins serial and master time with a colon, for example sn "A1" and
        // masterSinceMillis 42 give "A1:42".
        DatabaseBootstrapExchange.receive(
            message,
            peer,
            "${profile.sn}:${profile.masterSinceMillis}",
            { validateOrigin(deviceContext, force, profile) },
            { validateOrigin(deviceContext, force, profile) },
        )
    }.onFailure {
        // runCatching also catches cancellation, so it is rethrown here rather than logged as a
        // bootstrap failure.
        if (it is CancellationException) throw it
        CoreLogger.e("OrderSyncTaskService", "初始化数据库通道失败 message=$message", it)
    }
}

private suspend fun <T> T.awaitAndRun(
    authorizationGeneration: () -> Boolean,
    authorizationRequired: Boolean,
    authorizationToken: CoreAuthorizedOperation?,
    authorizationDispatcher: CoreAuthorizedActionDispatcher?,
    block: suspend T.() -> Unit
) {
    // The generation check comes first, so a stale or withdrawn operation is cancelled before any
    // token is examined.
    if (!authorizationGeneration()) throw CancellationException("本次操作授权已取消或失效")
    if (authorizationRequired) {
        val token = authorizationToken
        // The "!= true" test treats a null token and a false validation the same way, and both
        // fall through to the dispatcher.
        if (token?.validate("pos_settings_kds", true) != true) {
            // If no dispatcher is available to ask, the only outcome is cancellation.
            val dispatcher = authorizationDispatcher
                ?: throw CancellationException("本次操作授权已取消或失效")
            val pending = dispatcher.awaitAuthorization("pos_settings_kds", authorizationGeneration)
            // A refused or lapsed authorization is reported as cancellation, so callers see the
            // same exception as in the earlier checks.
            if (!pending) throw CancellationException("本次操作授权已取消或失效")
        }
    }
    // The block runs only when every check above has passed.
    block()
}

private suspend fun <T> submitScreens(
    _screens: ArrayList<T>,
    context: Context,
    isBack: Boolean,
    showError: MutableState<Boolean>,
    dismiss: () -> Unit,
    submit: suspend (ArrayList<T>) -> Unit
) {
    try {
        // dismiss is reached only after submit returns normally, so a failed submit leaves the
        // dialog open.
        submit(_screens)
        dismiss()
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general Exception handler, so it is never shown as a
        // submit error.
        throw e
    } catch (e: Exception) {
        CoreLogger.e("PickupScreens", "取餐屏配置提交失败 screens=$_screens", e)
        val message = context.getString(
            if (isBack) R.string.dining_queue_screen_error else R.string.pickup_failed
        )
        CoreProminentNoticeManager.showError(message)
    } finally {
        // showError is reset on every exit path, including cancellation.
        showError.value = false
    }
}

private suspend fun SettingActivity.updatePrinters(
    previousDevices: List<PrinterDeviceConfig>,
    device: SettingDeviceCardUiState,
    enabled: Boolean,
    dataScopeToken: ShopDataScopeToken,
) {
    // The update runs on the IO dispatcher, and the caller resumes on its own context afterwards
    // to touch UI state.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            SettingShopDeviceRepository.updateDevice(device, enabled, dataScopeToken)
        }
    }
    // runCatching also captures cancellation, so it is rethrown before the failure branch can
    // treat it as an update error.
    result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    if (result.isFailure) {
        // Roll the list back to what was shown before the update.
        printerDevices = previousDevices
        Toaster.show(getString(R.string.setting_ui_printer_update_failed))
    } else {
        // On success the printer list is reloaded rather than patched in place.
        loadPrinterConfigs()
    }
}

/**
 * false sorts before true, so this device comes first, then devices in use (online), then the rest
 * by name.
 */
private val deviceCardOrder =
    compareBy<SettingShopDeviceUiState> { !it.isCurrentDevice }.thenBy { !it.inUse }.thenBy { it.name }

private suspend fun loadDeviceCards(
    context: Context,
    isServerControl: Boolean,
    onList: suspend (List<SettingShopDeviceUiState>) -> Unit,
): List<SettingShopDeviceUiState> {
    // Offline notices are cleared before loading, so only notices raised during this load remain.
    CoreOfflineDeviceNotices.clear()
    // This token is compared later, so results for a shop that changed mid-load are not shown.
    val dataScopeToken = ShopDataScope.captureToken()
    val localSn = DeviceIdentifierUtils.cachedDeviceSn().trim()
    var loader = CoreDeviceDirectory.loader ?: throw IllegalStateException("设备资料同步尚未初始化")
    var devices = loader(false)
    val localCards = devices.map { device ->
        val master = devices.firstOrNull { it.isLocal }
        SettingShopDeviceRepository.buildDeviceUiState(
            context = context,
            info = device,
            localSn = localSn,
            currentDeviceTypeCode = master?.deviceTypeCode,
        )
    }.sortedWith(deviceCardOrder)
    // Show the locally known devices first, then refresh from the server when this device controls serving.
    withContext(Dispatchers.Main) {
        // The locally loaded cards are passed to onList only if the shop scope is unchanged. This
        // runs on the main dispatcher.
        if (ShopDataScope.captureToken() == dataScopeToken) onList(localCards)
    }
    if (isServerControl) {
        // The loader is read again instead of reusing the earlier one, and it throws if it is now
        // null.
        loader = CoreDeviceDirectory.loader ?: throw IllegalStateException("设备资料同步尚未初始化")
        devices = loader(true)
    }
    // When isServerControl is false, these cards are rebuilt from the same first list.
    val cards = devices.map { device ->
        val master = devices.firstOrNull { it.isLocal }
        SettingShopDeviceRepository.buildDeviceUiState(
            context = context,
            info = device,
            localSn = localSn,
            currentDeviceTypeCode = master?.deviceTypeCode,
        )
    }.sortedWith(deviceCardOrder)
    // The cached cards and shop id are written together under the captured token, so they belong
    // to the same shop.
    ShopDataScope.withUnchanged(dataScopeToken) {
        SettingShopDeviceRepository.cachedDevices = cards
        SettingShopDeviceRepository.cachedShopId = dataScopeToken.shopId
    }
    // The cards are returned to the caller even when onList was skipped.
    return cards
}
