/*
 * Carries the outcome of applying shop info as a row count, failures and a changed flag.
 */
package com.selvero.xyxpos.core.data.shop

internal data class ShopInfoApplyResult(
    val rowCount: Int,
    val failures: List<*>,
    val changed: Boolean,
) {
    /**
     * Combines rowCount, changed, then failures with multiplier 31.
     */
    override fun hashCode(): Int =
        (rowCount.hashCode() * 31 + changed.hashCode()) * 31 + failures.hashCode()

    override fun toString(): String =
        "ShopInfoApplyResult(rowCount=$rowCount, changed=$changed, failures=$failures)"
}
