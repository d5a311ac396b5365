package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.coroutine.WindowCompat
import android.content.Context
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayContentMode
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHold
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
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
import java.util.concurrent.CancellationException

object PickupSyncInitialize13 {
    /**
     * The tag matches the service's name, so these lines appear alongside the service's own logs.
     */
    private const val LOCAL_CONFIG_LOG_TAG = "OrderSyncTaskService"

    suspend fun collectPickupCalls(
        onCall: suspend (Context, Any?) -> Unit,
        context: Context,
    ) {
        PickupRuntime.calls.collectIsolated { call -> onCall(context, call) }
    }

    suspend fun saveCashDrawerInitialAmount(
        target: SettingCashDrawerInitialAmountTarget,
        amount: BigDecimal,
    ) = run {
        val shiftId = target.shiftId
        val shopScope = target.shopScope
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
        // Checked before the write, and again after it by withUnchanged, so a shop switch during
        // the save is not reported as a success.
        ShopDataScope.requireUnchanged(shopScope)
        ShiftCashStore.change("CASH_RESERVE", shiftId, amount)
        ShopDataScope.withUnchanged(shopScope) { target }
    }

    suspend fun saveCustomerDisplayMode(
        activity: SettingActivity,
        mode: CustomerDisplayContentMode,
    ) {
        val context: Context = activity
        withContext(Dispatchers.IO) {
            CustomerDisplayManager.saveContentMode(context, mode)
        }
        // Display sync is posted to the manager's main handler after the mode is persisted, so it
        // reads the new mode.
        CustomerDisplayManager.mainHandler.post { CustomerDisplayManager.syncDisplay(context) }
        if (mode == CustomerDisplayContentMode.AD_ONLY) {
            withContext(Dispatchers.IO) {
                CustomerDisplayManager.preloadAdPlaylist()
            }
            // Synced again after preloading, so the display picks up the playlist that was just
            // loaded.
            CustomerDisplayManager.mainHandler.post { CustomerDisplayManager.syncDisplay(context) }
        }
        Toaster.show(context.getString(R.string.setting_guest_display_mode_saved))
    }

    suspend fun saveKdsTimeoutSettings(
        activity: SettingActivity,
        settings: KdsTimeoutSettings,
    ) {
        val saved: Boolean = withContext(Dispatchers.IO) {
            activity.persistKdsTimeoutSettings(settings)
        }
        // On a failed persist the activity state is left as it was and the dialog stays open.
        if (!saved) {
            Toaster.show(activity.getString(R.string.setting_invalid_timeout_setting))
        } else {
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
        activity.loadShopDevicePage()
        Toaster.show(activity.getString(R.string.setting_the_table_display_area_has_been_saved))
    }

    suspend fun unbindRuntimeDevice(
        state: SettingShopDeviceUiState,
        token: ShopDataScopeToken,
    ) {
        val info = SettingShopDeviceRepository.requireOnlineRuntimeDevice(state, token)
        val sn = info.sn
        // A missing or non-positive backend ID fails before any network call.
        val deviceId = info.deviceId?.takeIf { it > 0L }
            ?: throw IllegalArgumentException("\u8bbe\u5907\u7f3a\u5c11\u540e\u53f0 ID")
        withContext(Dispatchers.IO) {
            SettingShopDeviceRepository.unbindDevice(deviceId, token, sn)
        }
        // The device cache is cleared only if the shop scope is still the one the token captured.
        ShopDataScope.withUnchanged(token) { SettingShopDeviceRepository.cachedDevices = null }
    }

    suspend fun switchDeviceType(
        state: SettingShopDeviceUiState,
        option: CoreDevicePurposeOption,
    ) {
        val sn = state.sn
        check(!sn.isBlank()) { "\u8bbe\u5907 SN \u4e0d\u80fd\u4e3a\u7a7a" }
        check(state.isCurrentDevice) { "\u53ea\u80fd\u5728\u5f53\u524d\u8bbe\u5907\u4e0a\u5207\u6362\u8bbe\u5907\u7c7b\u578b" }
        // The code is normalized through BackendDeviceType, so an unknown code throws instead of
        // being sent.
        val currentType = BackendDeviceType.fromValue(state.deviceTypeCode)?.value
            ?: throw IllegalStateException("\u5f53\u524d\u8bbe\u5907\u7c7b\u578b\u65e0\u6548")
        val targetCode = option.backendCode
        check(currentType != targetCode) { "\u8bf7\u9009\u62e9\u5176\u4ed6\u8bbe\u5907\u7c7b\u578b" }
        // Runs after the other checks, so a host device gets this message only for an otherwise
        // valid switch.
        if (state.isHost) {
            throw CoreOperationException(
                CoreText.Resource(R.string.setting_device_type_master_switch_blocked, emptyList()),
                null,
            )
        }
        // The token is captured just before the change, after all checks have passed.
        val token = ShopDataScope.captureToken()
        withContext(Dispatchers.IO) {
            SettingShopDeviceRepository.changeDeviceType(token, sn, currentType, targetCode)
        }
        SettingShopDeviceRepository.cachedDevices = null
    }

    suspend fun switchDeviceTypeInBackground(
        state: SettingShopDeviceUiState,
        option: CoreDevicePurposeOption,
    ) {
        // The whole switch, including its checks, runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            switchDeviceType(state, option)
        }
    }

    suspend fun dispatchMasterDataRequest(
        onRequest: suspend (MasterDataRequestIntent) -> Unit,
        request: MasterDataRequestIntent,
    ) {
        onRequest(request)
    }

    suspend fun applyDeviceType(
        context: Context,
        backendDeviceType: String,
    ): SyncRuntimeSnapshot {
        // Side effect: the service keeps this application context for later use.
        val appContext = context.applicationContext.also { OrderSyncTaskService.applicationContext = it }
        val syncDeviceType = OrderSyncTaskService.toSyncDeviceTypeOrNull(backendDeviceType)
            ?: throw IllegalStateException("unsupported device type: $backendDeviceType")
        // Prefers the in-memory config and loads the editable one only when none is held.
        val currentConfig = OrderSyncTaskService.localConfig ?: OrderSyncTaskService.loadEditableLocalConfig(appContext)
        val nextConfig = currentConfig.copy(deviceType = syncDeviceType)
        CoreLogger.i(
            LOCAL_CONFIG_LOG_TAG,
            "switch local device type start sn=${currentConfig.sn}, from=${currentConfig.deviceType}, to=$syncDeviceType",
        )
        // Only deviceType differs from the current config; the SN and the other fields are kept.
        return OrderSyncTaskService.applyLocalConfigInternal(appContext, null, nextConfig, true)
    }

    suspend fun CoroutineScope.retryMasterDataTransfer(transfer: MasterDataTransferIntent) {
        val retryAttempt = transfer.retryAttempt
        if (retryAttempt > 0) {
            // 5s doubled per earlier attempt (exponent capped at 8), never more than 15 minutes
            val exponent = (retryAttempt.coerceAtLeast(1) - 1).coerceAtMost(8)
            // For example, attempt 1 waits 5s, attempt 3 waits 20s and attempt 8 waits 640s.
            // Attempt 9 and later use exponent 8, giving 1,280s, which is capped to 900s.
            val delayMillis = ((1L shl exponent) * 5_000L).coerceAtMost(900_000L)
            CoreLogger.i(
                LOCAL_CONFIG_LOG_TAG,
                "master data retry scheduled target=${transfer.key.targetSn} attempt=$retryAttempt delayMillis=$delayMillis",
            )
            delay(delayMillis)
        }
        // No manager or no local config means sync is not running, so the retry is abandoned.
        val manager = OrderSyncTaskService.ensureManager() ?: return
        val localConfig = OrderSyncTaskService.localConfig ?: return
        val scopeUnchanged = try {
            ShopDataScope.requireUnchanged(transfer.key.shopToken)
            true
        } catch (throwable: Throwable) {
            // Cancellation must propagate so the retry coroutine stops; any other failure counts
            // as a changed scope.
            if (throwable is CancellationException) throw throwable
            false
        }
        // A queued transfer is dropped if the shop changed or this device's SN differs from the
        // one that queued it.
        if (!scopeUnchanged || localConfig.sn != transfer.key.sourceSn) {
            CoreLogger.i(LOCAL_CONFIG_LOG_TAG, "drop queued master data transfer because scope changed target=${transfer.key.targetSn}")
            return
        }
        // A target that is no longer among the business peers is dropped without logging.
        val target = manager.getBusinessPeers().firstOrNull { it.profile.sn == transfer.key.targetSn } ?: return
        OrderSyncTaskService.sendInitialMasterDataIfNeeded(
            manager = manager,
            peer = target,
            forceSnapshot = true,
            purpose = transfer.purpose,
            sourceBatchNo = transfer.sourceBatchNo,
            shopToken = transfer.key.shopToken,
            syncMode = transfer.syncMode,
            distributionScope = transfer.distributionScope,
            fullDistributionReason = transfer.fullDistributionReason,
            sourceRevision = transfer.sourceRevision,
            snapshotSentAt = transfer.snapshotSentAt,
            retryAttempt = transfer.retryAttempt,
        )
    }

    suspend fun upsertOrderPaymentRiskHold(input: PaymentCreationRiskHold, token: ShopDataScopeToken) =
        OrderSyncTaskService.upsertOrderPaymentRiskHold(input, token)

    suspend fun masterDataAckTimeout(key: MasterDataTransferKey, taskId: String) {
        delay(120_000L)
        // Drops this job's own entry first, so the map never holds a timeout job that has already
        // fired.
        OrderSyncTaskService.masterDataAckTimeoutJobs.remove(taskId)
        // Acts only if this task ID still maps to this key. A missing or different entry means the
        // ACK already arrived or the ID now belongs to another transfer, so nothing is finished
        // twice.
        if (OrderSyncTaskService.pendingMasterDataTaskTargets.remove(taskId) != key) return
        val completed = OrderSyncTaskService.finishMasterDataTransfer(
            key = key,
            taskId = taskId,
            sent = false,
        ) ?: return
        val transfer = completed.intent
        CoreLogger.w(
            LOCAL_CONFIG_LOG_TAG,
            "master data ACK timeout taskId=$taskId target=${key.targetSn} purpose=${transfer.purpose}",
        )
        try {
            ShopDataScope.requireUnchanged(key.shopToken)
            // The peer is forgotten as initialized only while the shop scope is unchanged; a
            // changed scope skips this and is logged.
            OrderSyncTaskService.initializedMasterDataPeerSns.remove(key.targetSn)
        } catch (throwable: Throwable) {
            CoreLogger.e(LOCAL_CONFIG_LOG_TAG, "master data ACK timeout action failed taskId=$taskId", throwable)
        } finally {
            // Runs in finally so a queued newer transfer for the same peer is still handed on when
            // the scope check throws.
            resolveMasterDataFailureFollowUp(transfer, completed.queuedLatest, true)
                ?.let(OrderSyncTaskService::enqueueQueuedMasterDataTransfer)
        }
    }

    suspend fun runRecoverySteps(
        steps: List<Pair<String, suspend () -> Unit>>,
        onStepFailed: (String, Throwable) -> Unit,
    ) {
        WindowCompat.runIndependentRecoverySteps(steps, onStepFailed)
    }

    suspend fun <T> awaitWithTicks(
        onTick: () -> Unit,
        deferred: Deferred<T>,
    ): T {
        // Tick once per second until the result is ready, then once more before returning it
        do {
            onTick()
            val completed = withTimeoutOrNull(1_000L) {
                // join returns on success, failure or cancellation alike. Any failure is thrown
                // later by await.
                deferred.join()
                true
            }
        } while (completed != true)
        onTick()
        return deferred.await()
    }
}
