package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.util.XLog
import java.math.BigDecimal

/**
 * Order row helpers that callers reach as `WindowCompat`: decimals in the form the prepared
 * mutation rows store them, and the baseline comparison of a prepared row.
 */
object WindowCompat {
    /**
     * The amount as a prepared row writes it: trailing zeros dropped and zero as plain 0, so 12.50
     * gives 12.5 and 0.00 gives 0. Null stays null.
     */
    @JvmStatic
    fun storedDecimal(value: BigDecimal?): BigDecimal? = value?.let {
        BigDecimal(if (it.signum() == 0) "0" else it.stripTrailingZeros().toPlainString())
    }

    /**
     * True when the stored row [existing] (read with [rowQuery]) is the row the caller based its
     * change on. Both absent matches, one absent does not; otherwise the fields are compared one by
     * one, numbers by value, so a stored 12.50 matches a baseline of 12.5.
     */
    @JvmStatic
    fun matchesMutationRowBaseline(
        port: ConnectionPool,
        rowQuery: String,
        existing: String?,
        baseline: String?,
    ): Boolean {
        if (existing == baseline) return true
        if (existing == null || baseline == null) return false
        val stored = XLog.decode(port, existing)
        val expected = XLog.decode(port, baseline)
        if (stored.size != expected.size) {
            error("PREPARED_BASELINE_COLUMNS_MISMATCH:$rowQuery")
        }
        return stored.zip(expected).all { (current, base) ->
            current == base || run {
                val currentNumber = current?.toBigDecimalOrNull() ?: return@run false
                val baseNumber = base?.toBigDecimalOrNull() ?: return@run false
                currentNumber.compareTo(baseNumber) == 0
            }
        }
    }
}
