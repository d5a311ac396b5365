package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.diningqueue.DiningQueueConfig
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.diningqueue.DiningQueueSnapshot

/**
 * What the dining-queue page shows: load state, whether this device may change the queue, the
 * queue config and snapshot, the tables (also grouped by area), the selected group and the open
 * panels.
 */
data class DiningQueuePageState(
    val loading: Boolean = true,
    val loadFailed: Boolean = false,
    val refreshFailed: Boolean = false,
    val writable: Boolean = false,
    val busy: Boolean = false,
    val shopName: String = "",
    val config: DiningQueueConfig? = null,
    val snapshot: DiningQueueSnapshot = DiningQueueSnapshot(false, emptyList(), emptyList(), false, null, emptyMap()),
    val desks: List<DiningQueueDesk> = emptyList(),
    val deskRows: Map<Long?, List<DiningQueueDesk>> = emptyMap(),
    val queueId: Long? = null,
    val history: Boolean = false,
    val timeoutMillis: Long? = null,
    val deskPicker: Boolean = false,
) {
    /** True once a queue view has been shown. */
    val loaded: Boolean
        get() = !loading
}

/** The tables grouped by area (in area order of the list), each area sorted by table name. */
internal fun buildDeskRows(
    @Suppress("UNUSED_PARAMETER") config: DiningQueueConfig?,
    desks: List<DiningQueueDesk>,
): Map<Long?, List<DiningQueueDesk>> =
    desks.groupBy { it.areaId }.mapValues { (_, areaDesks) -> areaDesks.sortedBy { it.name } }
