package com.selvero.xyxpos.core.network

/** Device activation result. */
data class CoreDeviceActivationReceipt(
    val accessToken: String,
    val deviceId: Long,
    val sn: String,
    val shopId: Long,
    val expiresInSeconds: Long?,
)
