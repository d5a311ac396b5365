/*
 * Holds pickup settings as an immutable value, with defaults: a 3-hour display range, NO_CALL, a
 * 60-minute timeout and voiceCallTimes of 2.
 */
package com.selvero.xyxpos.core.pickup

data class PickupRules(
    val deptId: Long = 0L,
    val supportedOrderTypes: List<Any> = emptyList(),
    val displayTimeRangeHours: Int = 3,
    val autoCallRule: String = "NO_CALL",
    val orderTimeoutMinutes: Int = 60,
    val voiceCallTimes: Int = 2,
)
