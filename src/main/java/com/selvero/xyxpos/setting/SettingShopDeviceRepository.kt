/*
 * Provides the settings page's shop-device operations: switching a printer on or off through the
 * print coordinator, caching the device list per shop, turning runtime device info into display
 * state, validating a target before it is made primary, and unbinding a device. The writes and
 * network steps take a ShopDataScopeToken and call ShopDataScope.requireUnchanged, so they throw
 * if the current shop has changed. Failures surface as exceptions (error, require, check or
 * CoreOperationException), never as return codes. The cache lives in two volatile fields that
 * updateCache sets one after the other.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState

import android.content.Context


import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.canBecomeMaster
import com.selvero.xyxpos.core.device.resolveDeviceDisplayName
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.ordersystem.device.sendDeviceUnbindBackend
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import org.json.JSONArray
import org.json.JSONObject

object SettingShopDeviceRepository {

    /**
     * Stores the printer behind [device] switched on or off while [token]'s shop is still current.
     */
    fun updateDevice(device: SettingDeviceCardUiState, enabled: Boolean, token: ShopDataScopeToken) {
        // The printer is looked up among the coordinator's stored devices by id; a missing id
        // throws IllegalStateException naming that id.
        val coordinator = CorePrintCoordinatorStore.get()
        val current = coordinator.repository.getDevices().firstOrNull { it.id == device.deviceId }
            ?: error("printer not found id=${device.deviceId}")
        // Only the enabled flag differs from the stored record. The lambda gives saveDevice a
        // check that throws if token's shop is no longer current.
        coordinator.saveDevice(current.copy(enabled = enabled)) { ShopDataScope.requireUnchanged(token) }
    }

    /**
     * Volatile makes a write from one thread visible to readers on other threads; the list and the
     * shop id are still written separately.
     */
    @Volatile
    var cachedDevices: List<SettingShopDeviceUiState>? = null

    @Volatile
    var cachedShopId: Long? = null

    /** Keeps [devices] as the device page's cache for [token]'s shop (read back by shop id). */
    fun updateCache(token: ShopDataScopeToken, devices: List<SettingShopDeviceUiState>) {
        cachedShopId = token.shopId
        cachedDevices = devices
    }

    /**
     * The result depends only on info, localSn and the type code. For example, with isLocal false,
     * sn "A1", localSn "A1", isOnline false and no pending unbind, the device is marked current
     * and shown online.
     */
    fun buildDeviceUiState(
        context: Context,
        info: CoreDeviceRuntimeInfo,
        localSn: String?,
        currentDeviceTypeCode: String?
    ): SettingShopDeviceUiState {
        val sn = info.sn
        val isHost = info.isHost
        val unbindPending = info.unbindPending
        // A device is this terminal when flagged local or when its SN matches the local SN.
        val isCurrentDevice = info.isLocal || (sn.isNotBlank() && deviceSnMatchesExactly(sn, localSn))
        // A pending unbind forces offline and also picks the pending status text, which takes
        // priority over online or offline.
        val online = !unbindPending && (info.isOnline || isCurrentDevice)
        // An unknown type code becomes "", which toDeviceTypeText shows as unassigned.
        val deviceTypeCode = BackendDeviceType.fromValue(info.deviceTypeCode)?.value ?: ""
        // isHost is nullable; null counts as not primary and shows the slave role.
        val isPrimary = isHost == true
        val displayName = resolveDeviceDisplayName(context, info.displayName, isFocused = isCurrentDevice)
        val snText = if (sn.isBlank()) context.getString(R.string.setting_device_identity_unavailable) else sn
        val ipText = info.ipText.ifBlank { "--" }
        val statusText = context.getString(
            when {
                unbindPending -> R.string.setting_device_unbind_pending
                online -> R.string.setting_online
                else -> R.string.setting_offline
            }
        )
        val typeText = toDeviceTypeText(context, deviceTypeCode)
        val roleText = when (isHost) {
            true -> context.getString(R.string.core_base_primary)
            false -> context.getString(R.string.setting_slave_machine)
            else -> context.getString(R.string.setting_slave_machine)
        }
        val masterEligible = info.canBecomeMaster()
        // The option appears only when the local terminal's type code is exactly "CASHIER" and the
        // target is not already primary.
        val canSetPrimary = currentDeviceTypeCode == "CASHIER" && !isPrimary && info.canBecomeMaster()
        return SettingShopDeviceUiState(
            displayName,
            snText,
            ipText,
            statusText,
            online,
            typeText,
            roleText,
            info.deviceId,
            sn,
            deviceTypeCode,
            isPrimary,
            isCurrentDevice,
            masterEligible,
            canSetPrimary,
            info.unbindPending,
            info.appVersion
        )
    }

    /**
     * Reloads the runtime device list and checks in order: the target is found by a non-blank SN,
     * the local entry is a cashier, the target is online or local, and it can become master. Each
     * failed check throws CoreOperationException with its own message. A blank device.sn never
     * matches, so it fails with the offline message.
     */
    suspend fun requireOnlineRuntimeDevice(
        device: SettingShopDeviceUiState,
        token: ShopDataScopeToken
    ): CoreDeviceRuntimeInfo {
        val targetSn = device.sn
        val deviceList = CoreDeviceOnlineStore.loadRuntimeDevices(token) {} // kind 5 of FlowTraceUi's dispatch: an empty callback
        val target = deviceList.firstOrNull { item ->
            targetSn.isNotBlank() && item.sn == targetSn
        } ?: throw CoreOperationException(
            CoreText.Resource(R.string.setting_ui_offline_devices_cannot_be_primary, emptyList()),
            null
        )
        // A target that is this terminal passes the online check below even when its isOnline flag
        // is false.
        val local = target.isLocal || deviceSnMatchesExactly(target.sn, DeviceIdentifierUtils.cachedDeviceSn())
        // Only a cashier terminal may switch the primary device.
        val currentRole = deviceList.firstOrNull { item -> item.isLocal }
        // If no entry is flagged local, currentRole is null, so this check fails too.
        if (currentRole?.deviceTypeCode != "CASHIER") {
            throw CoreOperationException(
                CoreText.Resource(R.string.setting_device_type_switch_failed, emptyList()),
                null
            )
        }
        if ((target.isOnline || local) && target.sn.isNotBlank()) {
            if (!target.canBecomeMaster()) {
                throw CoreOperationException(
                    CoreText.Resource(R.string.core_master_switch_validation_failed, emptyList()),
                    null
                )
            }
            return target
        }
        throw CoreOperationException(
            CoreText.Resource(R.string.setting_ui_offline_devices_cannot_be_primary, emptyList()),
            null
        )
    }

    /**
     * Unbinds the shop device [sn] (backend id [deviceId]) while [token]'s shop is current: the
     * ready host sends the backend unbind itself; any other device hands the master the
     * UNBIND_DEVICES control request (payload "sns"), which answers success once it has sent it.
     */
    suspend fun unbindDevice(deviceId: Long, token: ShopDataScopeToken, sn: String) {
        // A zero or negative id or a blank SN throws IllegalArgumentException before anything is
        // sent.
        require(deviceId > 0L && sn.isNotBlank())
        ShopDataScope.requireUnchanged(token)
        // Only an explicit true takes the direct path; false or null goes through the master.
        if (OrderSyncTaskService.currentLocalIsHost() == true) {
            sendDeviceUnbindBackend(token, listOf(sn))
            return
        }
        // A missing sync manager or master SN throws IllegalStateException, so nothing is
        // requested.
        val manager = OrderSyncTaskService.syncManager ?: error("同步链路未初始化")
        val context = OrderSyncTaskService.requireControlRequestContext(manager, token)
        val masterSn = manager.latestRoleDecision?.selectedMasterPeer?.profile?.sn ?: error("没有可用的主机")
        val reply = OrderSyncTaskService.requestDeviceControl(
            masterSn,
            "UNBIND_DEVICES",
            JSONObject().put("sns", JSONArray().put(sn)),
            context,
        )
        // A reply without a true "success" field throws, with the SN and the full reply in the
        // message.
        check(reply.optBoolean("success")) { "解绑设备失败 sn=$sn reply=$reply" }
        // Checked again after the round trip, so a shop switch during the wait makes the call
        // throw even though the request was already sent.
        ShopDataScope.requireUnchanged(token)
    }

    /**
     * Null codes, unknown codes and any BackendDeviceType not listed below all map to the
     * unassigned text.
     */
    fun toDeviceTypeText(context: Context, deviceTypeCode: String?): String = when (
        BackendDeviceType.fromValue(deviceTypeCode)) {
        BackendDeviceType.WAITER -> context.getString(R.string.setting_device_type_waiter)
        BackendDeviceType.CASHIER -> context.getString(R.string.setting_device_type_cashier)
        BackendDeviceType.KDS -> context.getString(R.string.setting_device_type_kds)
        BackendDeviceType.AD -> context.getString(R.string.setting_device_type_ad)
        BackendDeviceType.SELF_SERVICE -> context.getString(R.string.setting_device_type_self_service)
        BackendDeviceType.DINING_QUEUE -> context.getString(R.string.device_purpose_dining_queue)
        else -> context.getString(R.string.core_common_unassigned_2)
    }

}
