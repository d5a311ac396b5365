/*
 * Pairs Long-keyed active printed-order records with the set of ordered desk ids.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity

data class LocalTableOrderSnapshot(
    val activeRecordMap: Map<Long, DeskRecordEntity>,
    val orderedDeskIds: Set<Long>
)
