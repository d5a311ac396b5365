/*
 * Pairs the printer devices loaded for a shop with the scope token they were loaded under.
 */
package com.selvero.xyxpos.core.print.repository

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig

data class PrinterConfigSnapshot(
    val token: ShopDataScopeToken,
    val devices: List<PrinterDeviceConfig>,
)
