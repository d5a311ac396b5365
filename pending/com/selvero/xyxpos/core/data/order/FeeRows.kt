package com.selvero.xyxpos.core.data.order

/**
 * Fee item rows carried together with a completeness flag.
 */
internal data class FeeRows(val rows: List<OrderFeeItemEntity>, val complete: Boolean)
