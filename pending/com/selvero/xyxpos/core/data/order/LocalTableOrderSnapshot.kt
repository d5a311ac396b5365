/*
 * Pairs Long-keyed active printed-order records with the set of ordered desk ids.
 */
package com.selvero.xyxpos.core.data.order

data class LocalTableOrderSnapshot(
    val activeRecordMap: Map<Long, PrintedOrderRecord>,
    val orderedDeskIds: Set<Long>
)
