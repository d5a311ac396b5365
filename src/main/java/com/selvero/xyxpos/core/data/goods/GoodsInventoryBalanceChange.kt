/*
 * Pairs a nullable deductCount with a non-null remainToday; internal to the module.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

internal data class GoodsInventoryBalanceChange(
    val deductCount: BigDecimal?,
    val remainToday: BigDecimal,
)
