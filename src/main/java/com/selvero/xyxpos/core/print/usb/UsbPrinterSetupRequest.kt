/*
 * Carries what one USB printer setup needs: scope token, device path, connection id, identity and
 * local device type.
 */
package com.selvero.xyxpos.core.print.usb

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class UsbPrinterSetupRequest(
    val token: ShopDataScopeToken,
    val path: String?,
    val connectionId: Int,
    val device: UsbPrinterDeviceInfo,
    val localDeviceType: BackendDeviceType,
)
