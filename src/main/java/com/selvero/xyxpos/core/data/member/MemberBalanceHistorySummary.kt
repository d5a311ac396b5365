/*
 * Pairs two non-null BigDecimal totals that summarise a member's balance history.
 */
package com.selvero.xyxpos.core.data.member

import java.math.BigDecimal

data class MemberBalanceHistorySummary(
    val cumulativeTopUpAmount: BigDecimal,
    val cumulativeGiftAmount: BigDecimal
)
