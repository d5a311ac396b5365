package com.selvero.xyxpos.core.data.goods

/** 库存预警配置（开关与百分比），由 [applyTo] 合并到实体。 */
data class GoodsInventorySnapshotWarnings(
    val enabled: Boolean?,
    val percent: Int?
) {
    /**
     * 把 [percent]/[enabled] 合并进候选实体；两个字段各自依次回退到 [oldEntity] 与 [candidate] 的值。
     */
    fun applyTo(
        candidate: GoodsInventoryEntity,
        oldEntity: GoodsInventoryEntity?
    ): GoodsInventoryEntity = candidate.copy(
        warningEnabled = enabled
            ?: oldEntity?.warningEnabled
            ?: candidate.warningEnabled,
        warningPercent = percent
            ?: oldEntity?.warningPercent
            ?: candidate.warningPercent
    )
}
