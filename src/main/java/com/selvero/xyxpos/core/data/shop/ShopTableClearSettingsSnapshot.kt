package com.selvero.xyxpos.core.data.shop

/**
 * 清台设置刷新源带回的账号、请求序号和收银设置。
 */
data class ShopTableClearSettingsSnapshot(
    /** 本地数据作用域ID。 */
    val shopId: Long,
    /** 设置归属终端编号。 */
    val sourceSn: String,
    /** 终端收银设置快照。 */
    val settings: ShopOrderFlowSettings,
    val term: String,
    val sequence: Long,
)
