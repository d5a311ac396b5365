/*
 * Runs settings-page and sync steps as suspend functions. An instance built with two captures and
 * an id is itself a suspend lambda that dispatches to one companion step, while the settings page
 * and the sync service call the other steps directly. Several steps check the current state first
 * and do their storage or network write under Dispatchers.IO. Only then do they update activity
 * fields, clear caches or show toasts on the caller's context. Steps that touch shop data carry a
 * ShopDataScope token or scope and pass it on to ShopDataScope or the device repository.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.coroutine.WindowCompat
import android.content.Context
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayContentMode
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.setting.saveCustomerDisplayModeTask
import com.selvero.xyxpos.setting.loadTableDisplayArea
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHold
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.SettingActivity
import com.selvero.xyxpos.setting.SettingShopDeviceRepository
import com.selvero.xyxpos.setting.bean.SettingCashDrawerInitialAmountTarget
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.sync.model.SyncRuntimeSnapshot
import com.selvero.xyxpos.sync.order.MasterDataRequestIntent
import com.selvero.xyxpos.sync.order.MasterDataTransferIntent
import com.selvero.xyxpos.sync.order.MasterDataTransferKey
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.applyLocalConfigInternal
import com.hjq.toast.Toaster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.math.BigDecimal
import kotlin.coroutines.Continuation
import com.selvero.xyxpos.core.pickup.PickupCall
import java.util.concurrent.CancellationException

/**
 * The suspend lambdas built with two captures and an id: 0 speaks each pickup call on this device
 * (first is the manager provider, second the application context; launched on the pickup scope), 2
 * saves the customer-display mode and 3 (and any other id) the KDS timeout settings of the settings
 * page (first is the SettingActivity). completion is the compiled lambda's and takes no part. The
 * companion holds the steps the settings page and the sync service call by name.
 */
class PickupSyncInitialize13(
    private val first: Any?,
    private val second: Any?,
    @Suppress("unused") private val completion: Continuation<Any?>?,
    private val id: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The captures are cast to the types each branch expects, so an instance built with the wrong
     * capture types fails here with a ClassCastException, and id 0 with a null first fails in
     * requireNotNull.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        when (id) {
            // A new PickupSyncInitializeLambda14 is built for each collected call from the first
            // capture and the context passed in, and each call is cast to PickupCall before
            // speakOnCall.
            0 -> collectPickupCalls(
                { context, call -> PickupSyncInitializeLambda14(requireNotNull(first), context).speakOnCall(call as PickupCall) },
                second as Context,
            )
            2 -> saveCustomerDisplayMode(first as SettingActivity, second as CustomerDisplayContentMode)
            else -> saveKdsTimeoutSettings(first as SettingActivity, second as KdsTimeoutSettings)
        }
    }

    companion object {
    /**
     * applyDeviceType's log lines are filed under this tag, so they sit together with
     * OrderSyncTaskService's own entries.
     */
    private const val LOCAL_CONFIG_LOG_TAG = "OrderSyncTaskService"

    suspend fun collectPickupCalls(
        onCall: suspend (Context, Any?) -> Unit,
        context: Context,
    ) {
        // Suspends for as long as PickupRuntime.calls is collected, handing every emitted call,
        // together with the same context, to onCall.
        PickupRuntime.calls.collectIsolated { call -> onCall(context, call) }
    }

    suspend fun saveCashDrawerInitialAmount(
        target: SettingCashDrawerInitialAmountTarget,
        amount: BigDecimal,
    ) = run {
        val shiftId = target.shiftId
        val shopScope = target.shopScope
        // The shift snapshot and the login session are read fresh here and compared with the IDs
        // the target captured. For example, a snapshot whose handedOver is true fails the require
        // before anything is written.
        val snapshot = PosShiftSession.loadCurrentShift()
        val loginSession = PosStaffSession.peekCurrentLoginSession()
        val staffId = target.staffId
        val shopId = shopScope.shopId
        // Refuse to save when the login or the shift has changed since the dialog was opened
        require(
            loginSession != null &&
                loginSession.shopId == shopId &&
                loginSession.staffId == staffId &&
                loginSession.sessionId == target.loginSessionId &&
                snapshot != null &&
                !snapshot.handedOver &&
                snapshot.shopId == shopId &&
                snapshot.shiftId == shiftId &&
                snapshot.staffId == staffId,
        ) {
            "\u5f53\u524d\u73ed\u6b21\u5df2\u7ecf\u53d8\u5316\uff0c\u62d2\u7edd\u4fdd\u5b58\u65e7\u73ed\u6b21\u94b1\u7bb1\u521d\u59cb\u91d1\u989d"
        }
        // The shop-scope check comes after the session checks and before the store write, so a
        // rejected save leaves ShiftCashStore untouched.
        ShopDataScope.requireUnchanged(shopScope)
        // The amount is stored under the "CASH_RESERVE" key for the target's shift ID.
        ShiftCashStore.change("CASH_RESERVE", shiftId, amount)
        // Being the last expression of run, this call's result is what saveCashDrawerInitialAmount
        // returns.
        ShopDataScope.withUnchanged(shopScope) { target }
    }

    suspend fun saveCustomerDisplayMode(
        activity: SettingActivity,
        mode: CustomerDisplayContentMode,
    ) {
        val context: Context = activity
        // The mode is written off the main thread, and the display is reconnected only after the
        // write has finished.
        withContext(Dispatchers.IO) {
            saveCustomerDisplayModeTask(activity, mode).invoke(this)
        }
        // Reconnecting is posted to CustomerDisplayManager's main handler rather than run inline,
        // so it executes on that handler's thread after this point.
        CustomerDisplayManager.mainHandler.post { CustomerDisplayManager.reconnectPresentation() }
        // For ad-only mode the ad cache is refreshed on IO, and then a second reconnect is posted,
        // so the presentation is rebuilt once more after the refresh.
        if (mode == CustomerDisplayContentMode.AD_ONLY) {
            withContext(Dispatchers.IO) {
                ADManagerUtil.refreshCache()
            }
            CustomerDisplayManager.mainHandler.post { CustomerDisplayManager.reconnectPresentation() }
        }
        Toaster.show(context.getString(R.string.setting_guest_display_mode_saved))
    }

    suspend fun saveKdsTimeoutSettings(
        activity: SettingActivity,
        settings: KdsTimeoutSettings,
    ) {
        // persistKdsTimeoutSettings reports success as a Boolean. On false, only the
        // invalid-setting toast is shown, and the activity's settings and dialog visibility stay
        // as they were.
        val saved: Boolean = withContext(Dispatchers.IO) {
            activity.persistKdsTimeoutSettings(settings)
        }
        if (!saved) {
            Toaster.show(activity.getString(R.string.setting_invalid_timeout_setting))
        } else {
            // The in-memory settings are replaced and the dialog is hidden only after a successful
            // write.
            activity.kdsTimeoutSettings = settings
            activity.kdsTimeoutDialogVisible = false
            Toaster.show(activity.getString(R.string.setting_timeout_settings_saved))
        }
    }

    suspend fun saveTableDisplayArea(
        activity: SettingActivity,
        settings: TableDisplayAreaSettings,
    ) {
        withContext(Dispatchers.IO) {
            activity.persistTableDisplayAreaSettings(settings)
        }
        // loadTableDisplayArea runs only after the IO write has completed, so it follows the
        // persisted values.
        activity.loadTableDisplayArea()
        Toaster.show(activity.getString(R.string.setting_the_table_display_area_has_been_saved))
    }

    suspend fun unbindRuntimeDevice(
        state: SettingShopDeviceUiState,
        token: ShopDataScopeToken,
    ) {
        // deviceId must be present and greater than zero. A missing ID or an ID of 0 throws
        // IllegalArgumentException before any unbind request is made.
        val info = SettingShopDeviceRepository.requireOnlineRuntimeDevice(state, token)
        val sn = info.sn
        val deviceId = info.deviceId?.takeIf { it > 0L }
            ?: throw IllegalArgumentException("\u8bbe\u5907\u7f3a\u5c11\u540e\u53f0 ID")
        withContext(Dispatchers.IO) {
            SettingShopDeviceRepository.unbindDevice(deviceId, token, sn)
        }
        // The cached device list is cleared inside ShopDataScope.withUnchanged with the same token
        // that was used for the unbind.
        ShopDataScope.withUnchanged(token) { SettingShopDeviceRepository.cachedDevices = null }
    }

    suspend fun switchDeviceType(
        state: SettingShopDeviceUiState,
        option: CoreDevicePurposeOption,
    ) {
        val sn = state.sn
        // The checks run in order: blank SN, not the current device, unknown current type, same
        // target type, then host device. The first that fails throws, and no request is sent.
        check(!sn.isBlank()) { "\u8bbe\u5907 SN \u4e0d\u80fd\u4e3a\u7a7a" }
        check(state.isCurrentDevice) { "\u53ea\u80fd\u5728\u5f53\u524d\u8bbe\u5907\u4e0a\u5207\u6362\u8bbe\u5907\u7c7b\u578b" }
        val currentType = BackendDeviceType.fromValue(state.deviceTypeCode)?.value
            ?: throw IllegalStateException("\u5f53\u524d\u8bbe\u5907\u7c7b\u578b\u65e0\u6548")
        val targetCode = option.backendCode
        check(currentType != targetCode) { "\u8bf7\u9009\u62e9\u5176\u4ed6\u8bbe\u5907\u7c7b\u578b" }
        // A host device is refused with a CoreOperationException carrying a string resource rather
        // than a plain message.
        if (state.isHost) {
            throw CoreOperationException(
                CoreText.Resource(R.string.setting_device_type_master_switch_blocked, emptyList()),
                null,
            )
        }
        // The token is captured only after all checks pass, and the same token supplies the body's
        // shopId and goes with the request.
        val token = ShopDataScope.captureToken()
        // The purpose change request of this device, in the body the host's request check reads.
        val deviceId = state.deviceId?.takeIf { it > 0L } ?: throw IllegalStateException("\u672c\u673a\u8bbe\u5907 ID \u7f3a\u5931")
        // Each call puts a fresh random UUID in requestId, so retrying the step sends a different
        // request ID.
        val body = com.alibaba.fastjson.JSONObject()
            .fluentPut("requestId", java.util.UUID.randomUUID().toString())
            .fluentPut("shopId", token.shopId)
            .fluentPut("deviceId", deviceId)
            .fluentPut("sn", sn)
            .fluentPut("targetType", targetCode)
            .toJSONString()
        withContext(Dispatchers.IO) {
            CoreDeviceOnlineStore.requestLocalDeviceTypeChange(body, token)
        }
        // The cached device list is dropped after the request returns, and unlike in
        // unbindRuntimeDevice this is not wrapped in ShopDataScope.withUnchanged.
        SettingShopDeviceRepository.cachedDevices = null
    }

    suspend fun switchDeviceTypeInBackground(
        state: SettingShopDeviceUiState,
        option: CoreDevicePurposeOption,
    ) {
        // All of switchDeviceType runs on IO, including its checks and its cache reset, and its
        // exceptions reach the caller unchanged.
        withContext(Dispatchers.IO) {
            switchDeviceType(state, option)
        }
    }

    suspend fun applyDeviceType(
        context: Context,
        backendDeviceType: String,
    ): SyncRuntimeSnapshot {
        // The application context is stored on OrderSyncTaskService before the type is converted,
        // so it stays set even when the type is rejected below.
        val appContext = context.applicationContext.also { OrderSyncTaskService.applicationContext = it }
        // A backend type that toSyncDeviceTypeOrNull cannot map throws IllegalStateException, and
        // no config is loaded or applied.
        val syncDeviceType = OrderSyncTaskService.toSyncDeviceTypeOrNull(backendDeviceType)
            ?: throw IllegalStateException("unsupported device type: $backendDeviceType")
        // The in-memory local config is preferred, and the editable config is loaded from the
        // application context only when it is null.
        val currentConfig = OrderSyncTaskService.localConfig ?: OrderSyncTaskService.loadEditableLocalConfig(appContext)
        // The copy changes only deviceType, so the SN and the other config fields carry over into
        // the applied config.
        val nextConfig = currentConfig.copy(deviceType = syncDeviceType)
        CoreLogger.i(
            LOCAL_CONFIG_LOG_TAG,
            "switch local device type start sn=${currentConfig.sn}, from=${currentConfig.deviceType}, to=$syncDeviceType",
        )
        // The returned SyncRuntimeSnapshot is whatever applyLocalConfigInternal produces for the
        // new config.
        return OrderSyncTaskService.applyLocalConfigInternal(appContext, null, nextConfig, true)
    }
    }
}
