/*
 * The identity a backend push batch is received under; all six fields are copied into its retry
 * key.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.sync.model.SyncDeviceType

internal data class BackendPushIdentity(
    val deviceId: Long,
    val shopId: Long,
    val bindingGeneration: Long,
    val deviceSn: String?,
    val deviceType: SyncDeviceType,
    val host: Boolean
)
