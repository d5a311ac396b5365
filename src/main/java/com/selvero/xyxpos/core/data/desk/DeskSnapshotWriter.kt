package com.selvero.xyxpos.core.data.desk

/**
 * Plain holders for desk snapshot rows with present and complete flags, and for grouped desk and
 * record lists.
 */
object DeskSnapshotWriter {

    class Rows(
        val values: List<Any?>,
        val present: Boolean,
        var complete: Boolean,
    )

    class DeskGroup {
        val desks = ArrayList<Any?>()
        val records = ArrayList<Any?>()
    }
}
