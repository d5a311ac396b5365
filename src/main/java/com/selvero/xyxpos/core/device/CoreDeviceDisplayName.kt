/*
 * Decides device roles and identity for the shop's devices: whether a runtime record may become
 * master, whether this device is self-service, which discovery addresses to try, how identity
 * fields carry over between reports, and which display name to show. isSelfService prefers the
 * purpose snapshot from CoreDevicePurposeLifecycle and falls back to the local runtime state. It
 * trusts that state only when it matches the current shop scope token and this device's serial.
 * load reads its address sources under one ShopDataScope token and checks the token around each
 * read.
 */
package com.selvero.xyxpos.core.device

import android.content.Context
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.toBackendDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import org.json.JSONObject
import java.util.concurrent.CancellationException

/** 在线、未待解绑、已确定角色且身份完整的收银设备才可成为主机 */
fun CoreDeviceRuntimeInfo.canBecomeMaster(): Boolean {
    // Copying deviceId into a local lets the null check smart-cast it for the greater-than-zero
    // comparison.
    val id = deviceId
    return !unbindPending && isOnline && deviceTypeCode == "CASHIER" &&
        id != null && id > 0L && sn.isNotBlank() && isHost != null
}

/** 优先使用当前用途快照的类型，否则使用与当前门店和本机序列号一致的本地运行信息 */
fun isSelfService(): Boolean {
    val purposeType = CoreDevicePurposeLifecycle.current()?.type
    // Local state is read only when an online store provider is set, and isHost is kept only once
    // roleReady is true.
    val localInfo = if (CoreDeviceOnlineStore.provider != null) {
        OrderSyncTaskService.currentLocalRuntimeState()?.let { state ->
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
    } else {
        null
    }
    val token = ShopDataScope.captureTokenOrNull()
    val localSn = DeviceIdentifierUtils.cachedDeviceSn().trim()
    val localType = localInfo
        ?.takeIf {
            // Example: token generation 3 with local state generation 2 gives a null localType,
            // and so does a blank cached serial.
            token != null && it.shopId == token.shopId && it.bindingGeneration == token.generation &&
                localSn.isNotBlank() && it.sn.equals(localSn, ignoreCase = true)
        }
        ?.let { BackendDeviceType.fromValue(it.deviceTypeCode) }
    // A purpose snapshot overrides the local type; when both are null the result is false.
    return (purposeType ?: localType) == BackendDeviceType.SELF_SERVICE
}

/** 汇总各来源的发现候选地址，单个来源读取失败时记录日志并跳过 */
fun load(context: Context, token: ShopDataScopeToken, localSn: String): List<String> {
    ShopDataScope.requireUnchanged(token)
    // The directory function is captured once, and its null check runs inside the lambda, so a
    // missing directory fails and is logged as one source.
    val discoveryAddresses = CoreDeviceDirectory.discoveryAddresses
    val sources = listOf<Pair<String, () -> List<String>>>(
        "online_devices" to { CoreDeviceOnlineStore.candidateAddresses(context, token, localSn) },
        "device_directory" to { checkNotNull(discoveryAddresses) { "设备资料发现地址尚未初始化" }(token, localSn) }
    )
    // The set removes duplicates across sources and keeps first-seen order, so online_devices
    // addresses come first.
    val addresses = LinkedHashSet<String>()
    for ((source, read) in sources) {
        ShopDataScope.requireUnchanged(token)
        val candidates = try {
            read()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e(
                "DeviceDiscoveryTrace",
                "发现候选读取失败 source=$source token=$token localSn=$localSn",
                e
            )
            emptyList()
        }
        ShopDataScope.requireUnchanged(token)
        addresses.addAll(candidates.filter { it.isNotBlank() })
    }
    return addresses.toList()
}

/** 同一序列号时用已知信息补全当前信息中缺失的身份字段 */
fun mergeDeviceIdentity(current: CoreDeviceRuntimeInfo, previous: CoreDeviceRuntimeInfo?): CoreDeviceRuntimeInfo {
    // Serials are compared case-sensitively here, unlike in isSelfService.
    if (previous == null || current.sn != previous.sn) {
        return current
    }
    return current.copy(
        deviceId = current.deviceId ?: previous.deviceId,
        displayName = current.displayName.ifBlank { previous.displayName },
        deviceTypeCode = current.deviceTypeCode?.ifBlank { null } ?: previous.deviceTypeCode,
        isHost = if (!current.isOnline && current.isHost == null) previous.isHost else current.isHost,
        appVersion = if (!current.isOnline && current.appVersion.isBlank()) previous.appVersion else current.appVersion
    )
}

/**
 * 解析设备展示名称，优先级：名称 > 备用名称 > 设备默认名称（仅 isFocused 为 true 时）> 未命名设备。
 */
fun resolveDeviceDisplayName(context: Context, displayName: String?, backupName: String? = null, isFocused: Boolean): String{
    // Example: displayName "  ", no backupName and isFocused false fall through to the
    // unnamed-device string.
    val fallback = DeviceIdentifierUtils.defaultDeviceDisplayName().trim()
    return displayName?.trim().orEmpty()
        .ifBlank { backupName.orEmpty().trim() }
        .ifBlank { if (isFocused) fallback else "" }
        .ifBlank { context.getString(R.string.core_ui_unnamed_device) }
}
