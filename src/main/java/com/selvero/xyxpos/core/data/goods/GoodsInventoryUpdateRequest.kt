package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

/**
 * 更新库存请求参数
 */
data class GoodsInventoryUpdateRequest(
    /**
     * 部门id
     */
    val deptId: Long,
    /**
     * 目标id，类型见[type]
     */
    val id: Long,
    /**
     * 见[GoodsInventoryUpdateType]
     */
    val type: GoodsInventoryUpdateType,
    /**
     * 见[GoodsInventoryStockStrategy]
     */
    val stockStrategy: GoodsInventoryStockStrategy,
    /**
     * 库存数量
     */
    val count: BigDecimal?,
)
