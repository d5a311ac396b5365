/*
 * Per-department queue settings: start number, skipped numbers, defer count, reset times and zone,
 * wait estimate, and printed texts.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueRules(
    val deptId: Long,
    val startNumber: String,
    val skippedNumbers: Set<String>,
    val deferCount: Int?,
    val resetTimes: Set<String>,
    val timeZone: String,
    val averageWaitMinutes: Int?,
    val announcementTemplate: String,
    val ticketNote: String,
)
