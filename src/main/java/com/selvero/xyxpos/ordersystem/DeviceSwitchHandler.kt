/*
 * Carries out device-level operations for the order system: switching the local device type,
 * switching the LAN master, renaming the local device, and asking the master for fresh desk data.
 * The type-switch and rename paths first confirm that the caller's shop data scope token is still
 * current, and that the page SN matches both the hardware SN and the stored local binding. They
 * then run the sync-service work on the IO dispatcher and check the scope again afterwards.
 * Results other than the desk-data request are built locally, with an empty message id and the
 * affected SN reported as both target and success.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.CoreBusinessMessageDispatchResult
import com.selvero.xyxpos.core.data.order.orderTerminalStateSweep
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceLocalUploadManager
import com.selvero.xyxpos.ordersystem.device.DeviceMasterSwitchCoordinator
import com.selvero.xyxpos.ordersystem.device.runMasterSwitch
import com.selvero.xyxpos.ordersystem.device.deviceSnMatchesExactly
import com.selvero.xyxpos.ordersystem.device.fixedAppDevicePurpose
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.applyLocalConfigInternal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设备切换相关操作：本机设备类型切换、主机切换、本机设备名称更新以及向主机请求最新桌位数据。
 */
internal class DeviceSwitchHandler(private val application: PosApplication) {

    /**
     * 向主机请求最新桌位数据
     */
    suspend fun requestLatestDeskDataFromMaster(): CoreBusinessMessageDispatchResult {
        // The sync service call runs off the caller's dispatcher; the plan's message id and SN
        // lists are copied as-is into the result.
        val plan = withContext(Dispatchers.IO) {
            OrderSyncTaskService.requestLatestDeskDataFromMaster()
        }
        return CoreBusinessMessageDispatchResult(plan.messageId, plan.targetSns, plan.successSns, plan.failedSns)
    }

    /**
     * 切换本机设备类型。
     * @param deviceSn 页面设备 SN（需与硬件 SN 及本机绑定一致）
     * @param dataScopeToken 捕获的数据作用域 token（校验作用域未切换）
     * @param deviceType 目标设备类型
     * @return 设备切换成功后的消息投递业务结果
     */
    suspend fun switchLocalDeviceType(
        deviceSn: String,
        dataScopeToken: ShopDataScopeToken,
        deviceType: String
    ): CoreBusinessMessageDispatchResult {
        // A non-null fixed purpose rejects the switch with IllegalStateException before any SN or
        // scope check runs.
        check(fixedAppDevicePurpose == null) { "独立终端固定用途" }

        val pageDeviceSn = deviceSn.trim()
        // requireUnchanged returns the current dept id, which the binding's dept id must equal
        // below.
        val currentDeptId = ShopDataScope.requireUnchanged(dataScopeToken)
        val hardwareDeviceSn = DeviceIdentifierUtils.getDeviceSn(application).trim()
        // Both SNs are trimmed and must be non-blank; the hardware SN is the receiver of the
        // exact-match test.
        check(
            pageDeviceSn.isNotBlank() &&
                hardwareDeviceSn.isNotBlank() &&
                hardwareDeviceSn.deviceSnMatchesExactly(pageDeviceSn)
        ) {
            "页面设备 SN 尚未由硬件确认，请刷新后重试"
        }

        val binding = DeviceBindingStore.load(application)
        check(binding != null) { "本机绑定信息不存在" }
        val bindingDeptId = binding.deptId
        // bind must be exactly true, so a null or false flag fails as well.
        check(
            binding.bind == true &&
                bindingDeptId != null &&
                bindingDeptId == currentDeptId
        ) { "当前登录设备与本机绑定不一致" }
        check(binding.sn.deviceSnMatchesExactly(pageDeviceSn)) {
            "当前登录设备与本机绑定不一致"
        }
        // The service returns the latest replica, whose local config supplies the host SN for the
        // result.
        val latestReplica = withContext(Dispatchers.IO) {
            OrderSyncTaskService.switchLocalDeviceType(
                context = application,
                targetDeviceType = deviceType
            )
        }
        // The scope is checked again because it may have changed during the suspending call. If it
        // has, the exception propagates and the upload scheduling and sweep below are skipped,
        // even though the service call has already returned.
        ShopDataScope.requireUnchanged(dataScopeToken)
        // A replica without local config fails here, after the service call has completed.
        val localProfile = checkNotNull(latestReplica.localConfig) { "本机同步配置不存在" }
        DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(
            context = application,
            scope = dataScopeToken
        )

        // The sweep runs on the application scope and is not awaited, so the caller returns
        // without waiting for it. Ordinary failures are only logged, while CancellationException
        // is rethrown so the coroutine still cancels normally.
        application.applicationScope.launch(Dispatchers.IO) {
            runCatching {
                orderTerminalStateSweep(
                    dataScopeToken = dataScopeToken,
                    application = application,
                    currentDeptId = currentDeptId,
                    currentDeviceSn = pageDeviceSn,
                    deviceType = deviceType
                )
            }.onFailure { error ->
                if (error is CancellationException) throw error
                CoreLogger.e("AppStartupTrace", "本机状态扫除失败", error)
            }
        }

        // For example, a blank config SN gives empty target and success lists, and "A1" gives
        // ["A1"] in both lists.
        val hostSn = localProfile.sn.takeIf(String::isNotBlank)
        val mirroredTargets = listOfNotNull(hostSn)
        return CoreBusinessMessageDispatchResult(
            messageId = "",
            targetSns = mirroredTargets,
            successSns = mirroredTargets,
            failedSns = emptyList()
        )
    }

    /**
     * 切换局域网主机，并校验运行态中的主机已是目标设备。
     */
    suspend fun switchMasterDevice(targetMasterSn: String): CoreBusinessMessageDispatchResult {
        // The token is captured here instead of being passed in, so scope changes are measured
        // from the start of this call.
        val dataScopeToken = ShopDataScope.captureToken()
        runMasterSwitch(
            validateOrigin = { ShopDataScope.requireUnchanged(dataScopeToken) },
            targetSn = targetMasterSn,
            token = dataScopeToken,
            database = CoreDatabaseManager.getDatabase()
        )

        // 重新读取运行态，确认主机已切换到目标设备
        val runtimeSnapshot = withContext(Dispatchers.IO) {
            OrderSyncTaskService.loadRuntimeSnapshot(application = application)
        }
        // This prefers the local profile when it is marked host, then the first peer marked host.
        // If neither exists the value is null, which fails the check below.
        val currentMasterSn =
            runtimeSnapshot.roleDecision
                ?.localProfile
                ?.takeIf { localProfile -> localProfile.isHost == true }
                ?.sn
                ?: runtimeSnapshot.peers.firstOrNull { peer ->
                    peer.profile.isHost == true
                }?.profile?.sn
        // This is an exact string comparison with no trimming of either SN.
        check(currentMasterSn == targetMasterSn) { "主机运行态未切换到目标设备" }
        return CoreBusinessMessageDispatchResult(
            messageId = "",
            targetSns = listOf(targetMasterSn),
            successSns = listOf(targetMasterSn),
            failedSns = emptyList()
        )
    }

    /**
     * 更新本机设备显示名称；写入失败或数据作用域发生变化时回滚为原配置。
     */
    suspend fun updateLocalDeviceDisplayName(
        deviceSn: String,
        dataScopeToken: ShopDataScopeToken,
        displayName: String
    ): CoreBusinessMessageDispatchResult {
        val pageDeviceSn = deviceSn.trim()
        val desiredDisplayName = displayName.trim()
        // A blank SN raises IllegalStateException, while a blank name raises
        // IllegalArgumentException through require.
        check(pageDeviceSn.isNotBlank()) { "设备 SN 不能为空" }
        require(desiredDisplayName.isNotBlank()) { "设备名称不能为空" }

        val currentDeptId = ShopDataScope.requireUnchanged(dataScopeToken)
        val hardwareDeviceSn = DeviceIdentifierUtils.getDeviceSn(application).trim()
        check(
            hardwareDeviceSn.isNotBlank() &&
                hardwareDeviceSn.deviceSnMatchesExactly(pageDeviceSn)
        ) {
            "页面设备 SN 尚未由硬件确认，请刷新后重试"
        }

        val binding = DeviceBindingStore.load(application)
        check(binding != null) { "本机绑定信息不存在" }
        // Unlike the type switch, the binding SN is trimmed and must be non-blank before the
        // match.
        val bindingSn = binding.sn.trim()
        val bindingDeptId = binding.deptId
        check(
            binding.bind == true &&
                bindingDeptId != null &&
                bindingDeptId == currentDeptId &&
                bindingSn.isNotBlank() &&
                bindingSn.deviceSnMatchesExactly(pageDeviceSn)
        ) { "当前登录设备与本机绑定不一致" }
        // The host flag only has to be present; its value is not used afterwards.
        checkNotNull(binding.host) { "本机绑定缺少主机状态，请刷新后重试" }

        // The unmodified config is kept so the rollback below can write it back.
        val editableConfig = OrderSyncTaskService.loadEditableLocalConfig(application)
        val updatedConfig = editableConfig.copy(displayName = desiredDisplayName)
        // The failure is held rather than thrown at once, so the rollback can run before it
        // propagates.
        var dispatchFailure: Throwable? = null
        try {
            withContext(Dispatchers.IO) {
                OrderSyncTaskService.applyLocalConfigInternal(
                    context = application,
                    config = updatedConfig,
                    expectedShopToken = null,
                    persistConfig = true
                )
            }
            // The scope check sits inside the try, so a scope change after a successful write also
            // triggers the rollback.
            ShopDataScope.requireUnchanged(dataScopeToken)
        } catch (error: Throwable) {
            // Cancellation skips the rollback and propagates immediately.
            if (error is CancellationException) throw error
            dispatchFailure = error
        }
        if (dispatchFailure != null) {
            // The rollback persists the original config; if it fails, that failure is only logged
            // and the original failure is rethrown.
            try {
                withContext(Dispatchers.IO) {
                    OrderSyncTaskService.applyLocalConfigInternal(
                        context = application,
                        config = editableConfig,
                        expectedShopToken = null,
                        persistConfig = true
                    )
                }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                CoreLogger.e("AppStartupTrace", "设备名称本机回滚失败", error)
            }
            throw dispatchFailure
        }

        // A blank SN in the updated config falls back to the trimmed binding SN.
        return CoreBusinessMessageDispatchResult(
            messageId = "",
            targetSns = listOf(updatedConfig.sn.ifBlank { bindingSn }),
            successSns = listOf(updatedConfig.sn.ifBlank { bindingSn }),
            failedSns = emptyList()
        )
    }
}
