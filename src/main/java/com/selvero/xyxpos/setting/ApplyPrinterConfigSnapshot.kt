package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.print.repository.PrinterConfigSnapshot

/**
 * 打印机配置快照发布后刷新设置页的打印机列表。
 * Only a snapshot taken for the currently bound shop replaces the list, as the printer loader
 * does; runtime statuses stay as last loaded.
 */
internal fun SettingActivity.applyPrinterConfigSnapshot(snapshot: PrinterConfigSnapshot) {
    if (snapshot.token != ShopDataScope.captureTokenOrNull()) return
    printerDevices = snapshot.devices
}
