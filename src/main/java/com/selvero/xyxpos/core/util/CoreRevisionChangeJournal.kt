/*
 * Pairs a revision number with an optional set of numeric ids.
 */
package com.selvero.xyxpos.core.util

class CoreRevisionChangeJournal {
    data class Entry(
        val revision: Long,
        val ids: Set<Long>?,
    )
}
