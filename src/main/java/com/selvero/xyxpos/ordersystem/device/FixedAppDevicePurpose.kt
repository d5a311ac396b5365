package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.model.SyncDeviceType

/**
 * 应用固定的设备用途。
 *
 * Fixed constant: this build always uses the AD_DISPLAY purpose. Null would mean a build whose
 * purpose is chosen on the device.
 */
@JvmField
val fixedAppDevicePurpose: SyncDeviceType? = SyncDeviceType.AD_DISPLAY
