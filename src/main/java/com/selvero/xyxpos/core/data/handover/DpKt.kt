@file:JvmName("DpKt")

package com.selvero.xyxpos.core.data.handover

/**
 * Joins two sightings of the backend's handover id (merged by the shrinker into
 * androidx.compose.ui.unit.DpKt): a missing one takes the other, and two known ids must agree.
 */
fun mergeRemoteHandoverId(first: Long?, second: Long?): Long? {
    if (first == null) return second
    if (second == null) return first
    require(first == second) { "交班服务器主键不一致 first=$first second=$second" }
    return first
}
