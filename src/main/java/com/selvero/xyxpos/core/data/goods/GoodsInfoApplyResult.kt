/*
 * Carries an apply's row count, failures and changed flag; ApplyStandaloneRowsTask adds rowCount
 * and failures into shared totals.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsInfoApplyResult(
    val rowCount: Int,
    val failures: List<Exception>,
    val changed: Boolean
) {
    override fun hashCode(): Int = (rowCount.hashCode() * 31 + changed.hashCode()) * 31 + failures.hashCode()

    override fun toString(): String =
        "GoodsInfoApplyResult(rowCount=$rowCount, changed=$changed, failures=$failures)"
}
