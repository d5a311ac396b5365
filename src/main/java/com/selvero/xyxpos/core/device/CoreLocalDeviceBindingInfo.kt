package com.selvero.xyxpos.core.device

/**
 * 本机设备的绑定状态。
 */
data class CoreLocalDeviceBindingInfo(val deviceId: Long?, val sn: String?, val displayName: String?, val localDeviceTypeCode: String?, val bound: Boolean?, val localIsHost: Boolean?, val shopId: Long?, val isLocallyPending: Boolean?)
