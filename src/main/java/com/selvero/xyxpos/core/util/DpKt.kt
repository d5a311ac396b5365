package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.network.Preconditions

/** Project code that callers reach as `DpKt.readableForSelection` (not Compose's unit facade). */
object DpKt {
    /** The row's [field] as a Long id, or null when it is missing or not a whole number. */
    @JvmStatic
    fun readableForSelection(field: String, row: Map<*, *>): Long? =
        Preconditions.long(mapOf(field to row[field]), field)
}
