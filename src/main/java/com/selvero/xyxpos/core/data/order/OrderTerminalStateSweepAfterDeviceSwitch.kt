package com.selvero.xyxpos.core.data.order

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

/**
 * Runs after this device switched its device type: while the caller's scope is still current
 * and its shop is the one the switch was checked against, the order terminal-state sweep is
 * started again. OrderTerminalStateSweep.start does nothing unless this device now holds local
 * order authority.
 */
internal fun orderTerminalStateSweep(
    dataScopeToken: ShopDataScopeToken,
    application: Context,
    currentDeptId: Long,
    currentDeviceSn: String,
    deviceType: String,
) {
    check(ShopDataScope.requireUnchanged(dataScopeToken) == currentDeptId) { "店铺已切换，跳过本机状态扫除" }
    CoreLogger.i(
        "OrderTerminalSweep",
        "设备类型切换后重启终态检查 deviceSn=$currentDeviceSn deviceType=$deviceType",
    )
    OrderTerminalStateSweep.start(dataScopeToken)
}
