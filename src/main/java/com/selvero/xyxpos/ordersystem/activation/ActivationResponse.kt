/*
 * Backend's activation answer; ActivationRepository.confirmAccessToken reads expiresInSeconds when
 * scheduling token renewal.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.ordersystem.device.ConnectionPool

data class ActivationResponse(
    val active: Boolean,
    val accessToken: String,
    val verifiedBinding: ConnectionPool?,
    // 可选字段
    val expiresInSeconds: Long?
)
