package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.annotation.JSONField
import java.math.BigDecimal

/** 设置库存的请求模型。 */
data class GoodsInventorySetRequest(
    val targetType: GoodsInventoryTargetType,
    val targetId: Long,
    val count: BigDecimal,
    val deptId: Long?,
    val specId: Long,
    // Written as "isSpec", the name the master's inventory configuration reader looks up.
    @get:JSONField(name = "isSpec") val isSpec: Boolean,
    val goodsName: String?,
    val specName: String?,
    val mode: String?,
    val dailyLimit: BigDecimal?,
    val remainToday: BigDecimal?,
    val replacePeriodConfig: Boolean,
    val warningEnabled: Boolean?,
    val warningPercent: Int?,
    val warningOnly: Boolean
)
