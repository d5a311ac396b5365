package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.activation.ActivationResponse

/**
 * The token-renewal confirmation of PosApplication (id 8), run inside the shop scope captured
 * before the request: the refreshed token is confirmed only while the endpoint it came from and
 * the device SN it was asked for are still current, and its renewal is scheduled from the
 * elapsed time taken before the request and the lifetime the backend gave.
 */
class LanSyncTransportLambda0(
    private val deviceSn: String,
    private val defaultBaseUrl: String,
    private val accessToken: String,
    private val response: ActivationResponse,
    private val requestedAtElapsedMillis: Long,
) : () -> Any? {
    override fun invoke(): Any? {
        check(CoreNetwork.defaultConfig.defaultBaseUrl == defaultBaseUrl) { "TOKEN_ENDPOINT_CHANGED" }
        check(DeviceIdentifierUtils.cachedDeviceSn() == deviceSn) { "TOKEN_DEVICE_CHANGED" }
        return CoreAccessTokenStore.confirmOAuthAccessToken(
            requestedAtElapsedMillis,
            response.expiresInSeconds,
            accessToken,
        )
    }
}
