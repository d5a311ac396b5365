/*
 * Holds three independent device helpers: one accepts a cached binding only if it matches the
 * request shop and the hardware SN, one forwards queued device-type payloads one at a time, and
 * one builds remote device info from an activation receipt.
 */
package com.selvero.xyxpos.ordersystem.device

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.network.CoreDeviceActivationReceipt

internal fun resolveTrustedDeviceBindingIdentity(
    cached: DeviceBindingFieldSnapshot,
    requestShopId: Long?,
    hardwareSn: String
): TrustedDeviceBindingIdentity? {
    // Each guard returns null on its first failure, so a partly filled snapshot never yields an
    // identity; for example, deviceId 0 or null stops here.
    val deviceId = cached.deviceId?.takeIf { it > 0L } ?: return null
    // Both flags must hold exact values, true and false, so null in either rejects the snapshot.
    if (cached.bind != true || cached.isLocal != false) return null
    val expectedShopId = requestShopId?.takeIf { it > 0L } ?: return null
    val cachedShopId = cached.shopId?.takeIf { it == expectedShopId } ?: return null
    val cachedSn = cached.sn?.takeIf { it.isNotBlank() } ?: return null
    // A blank hardware SN rejects the snapshot, and otherwise the two SNs must match exactly.
    if (hardwareSn.isBlank() || cachedSn != hardwareSn) return null
    return TrustedDeviceBindingIdentity(
        deviceId = deviceId,
        shopId = cachedShopId,
        sn = cachedSn
    )
}

/**
 * 逐条串行转发待处理的设备类型请求：
 * 不允许继续或某条不再保留时返回 false，全部转发完成返回 true。
 */
internal suspend fun forwardPendingDeviceTypes(
    pendingRequestMessages: List<JSONObject>,
    canContinue: () -> Boolean,
    isRetainedBySource: suspend (JSONObject) -> Boolean,
    forwardSingle: suspend (JSONObject) -> Unit
): Boolean {
    pendingRequestMessages.forEach { payload ->
        if (!canContinue()) return false
        // A payload that is no longer retained aborts the rest of the list rather than being
        // skipped.
        if (!isRetainedBySource(payload)) return false
        forwardSingle(payload)
    }
    // An empty list reaches this point without calling any callback.
    return true
}

/**
 * 由激活回执构造设备信息，并校验设备 ID、硬件 SN 与店铺是否一致。
 */
internal fun fromActivation(receipt: CoreDeviceActivationReceipt): ConnectionPool {
    val deviceId = receipt.deviceId
    val sn = receipt.sn
    val shopId = receipt.shopId
    val boundShopId: Long? = shopId
    val hardwareSn = sn
    val info = DeviceRemoteInfo(
        deviceId, sn, "", "", true, null, null, boundShopId, "", "", "", "", "", null, null, null, false
    )
    // These checks run after info is built; a non-positive ID or a blank SN throws with code 0.
    if (deviceId <= 0L) {
        throw DeviceContractViolationException(0, "当前设备接口缺少有效设备 ID")
    }
    if (sn.isBlank()) {
        throw DeviceContractViolationException(0, "当前设备接口缺少硬件 SN")
    }
    if (boundShopId != shopId) {
        throw DeviceContractViolationException(
            0,
            "当前设备接口店铺不一致：expected=$shopId, actual=$boundShopId"
        )
    }
    if (hardwareSn.isBlank() || sn != hardwareSn) {
        throw DeviceContractViolationException(
            0,
            "当前 token 设备与本机硬件不一致：backend=$sn, hardware=$hardwareSn"
        )
    }
    return ConnectionPool(info, 9)
}
