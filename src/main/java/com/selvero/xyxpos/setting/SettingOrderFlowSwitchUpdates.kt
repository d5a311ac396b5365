package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettings

/**
 * 更新出单流程设置的第一个开关。
 */
internal fun shopOrderFlowFirstSwitchUpdate(enabled: Boolean): (ShopOrderFlowSettings) -> ShopOrderFlowSettings =
    { it.copy(enabled) }

/**
 * 更新出单流程设置的第三个开关，前两项保持原值。
 */
internal fun shopOrderFlowThirdSwitchUpdate(enabled: Boolean): (ShopOrderFlowSettings) -> ShopOrderFlowSettings =
    { it.copy(it.component1(), it.component2(), enabled) }
