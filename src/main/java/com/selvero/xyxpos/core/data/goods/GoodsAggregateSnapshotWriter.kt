/*
 * Mutable row batch: present forbids database parent lookups; complete starts true until a mode-0
 * apply fails.
 */
package com.selvero.xyxpos.core.data.goods

object GoodsAggregateSnapshotWriter {
    class Rows {
        @JvmField
        val values: MutableList<Any?> = mutableListOf()

        @JvmField
        var present: Boolean = false

        @JvmField
        var complete: Boolean = true
    }
}
