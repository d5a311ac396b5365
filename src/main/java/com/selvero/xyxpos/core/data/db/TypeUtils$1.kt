package com.selvero.xyxpos.core.data.db

import java.math.BigDecimal

/**
 * Room type conversion for BigDecimal columns: a decimal is stored as its plain text and read back
 * from that text. Null stays null both ways.
 */
object `TypeUtils$1` {

    @JvmStatic
    fun fromBigDecimal(value: BigDecimal?): String? = value?.toPlainString()

    /** Text that is not a valid number throws NumberFormatException. */
    @JvmStatic
    fun toBigDecimal(value: String?): BigDecimal? = value?.let { BigDecimal(it) }

    @JvmStatic
    fun toString(value: BigDecimal?): String? = fromBigDecimal(value)
}
