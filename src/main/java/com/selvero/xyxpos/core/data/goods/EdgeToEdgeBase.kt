package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

/**
 * Stock arithmetic of one inventory row that callers reach as `EdgeToEdgeBase` (the shrinker had
 * merged it into androidx.activity's private EdgeToEdgeBase). The mode text follows
 * [GoodsInventoryMode]: "total" deducts from the set count, "period" keeps a period remainder
 * under the daily limit, "both" applies the smaller of the two. A missing mode counts as "total".
 */
object EdgeToEdgeBase {

    private fun modeOf(inventoryMode: String?): GoodsInventoryMode =
        GoodsInventoryMode.fromValue(inventoryMode) ?: GoodsInventoryMode.TOTAL

    /** Drops the scale noise of a finite quantity; unlike normalize it never turns into -1. */
    fun normalizeFinite(value: BigDecimal): BigDecimal = GoodsInventoryQuantity.normalizeDelta(value)

    /** A missing or negative quantity counts as zero. */
    fun finiteNonNegative(value: BigDecimal?): BigDecimal =
        normalizeFinite((value ?: BigDecimal.ZERO).max(BigDecimal.ZERO))

    /**
     * The deduction a row stands for: the stored deductCount, or for "total" rows without one,
     * the set count minus the remainder. "period" rows and unlimited stock carry none.
     */
    fun deductionForSnapshot(
        total: BigDecimal,
        inventoryMode: String?,
        deductCount: BigDecimal?,
        remainToday: BigDecimal?,
    ): BigDecimal? {
        if (total.signum() < 0) return null
        return when (modeOf(inventoryMode)) {
            GoodsInventoryMode.TOTAL -> deductCount ?: remainToday?.let { total.subtract(it) }
            GoodsInventoryMode.PERIOD_LIMIT -> null
            GoodsInventoryMode.COMBINED -> deductCount
        }
    }

    /** The period ceiling: the daily limit of "period" and "both" rows, else the set count. */
    fun periodUpperBound(total: BigDecimal, mode: GoodsInventoryMode, dailyLimit: BigDecimal?): BigDecimal =
        if (mode != GoodsInventoryMode.TOTAL && dailyLimit != null) dailyLimit else total

    /**
     * What can still be taken from a row. Unlimited stock (a negative set count) answers
     * [GoodsInventoryQuantity.UNLIMITED].
     */
    fun available(
        total: BigDecimal,
        inventoryMode: String?,
        dailyLimit: BigDecimal?,
        deductCount: BigDecimal?,
        remainToday: BigDecimal?,
    ): BigDecimal {
        if (total.signum() < 0) return GoodsInventoryQuantity.UNLIMITED
        val mode = modeOf(inventoryMode)
        val fromTotal = total
            .subtract(finiteNonNegative(deductionForSnapshot(total, inventoryMode, deductCount, remainToday)))
            .max(BigDecimal.ZERO)
        val periodLimit = periodUpperBound(total, mode, dailyLimit)
        val fromPeriod = (remainToday ?: periodLimit).max(BigDecimal.ZERO).min(periodLimit.max(BigDecimal.ZERO))
        return normalizeFinite(
            when (mode) {
                GoodsInventoryMode.TOTAL -> fromTotal
                GoodsInventoryMode.PERIOD_LIMIT -> fromPeriod
                GoodsInventoryMode.COMBINED -> fromTotal.min(fromPeriod)
            }
        )
    }

    /** Refuses a request above what is available. */
    fun requireAvailable(
        targetType: String,
        displayName: String,
        requested: BigDecimal,
        available: BigDecimal,
    ) {
        if (requested > available) {
            throw GoodsInventoryInsufficientException(
                "库存不足 $displayName ($targetType) 需要=${GoodsInventoryQuantity.format(requested)} " +
                    "可用=${GoodsInventoryQuantity.format(available.max(BigDecimal.ZERO))}"
            )
        }
    }
}
