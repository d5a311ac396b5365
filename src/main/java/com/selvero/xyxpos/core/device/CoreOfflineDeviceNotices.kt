/*
 * Holds a process-wide map keyed by device serial and publishes it as a read-only StateFlow. Each
 * write swaps in a whole new map under a lock.
 */
package com.selvero.xyxpos.core.device

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CoreOfflineDeviceNotices {
  private val mutableItems = MutableStateFlow<Map<String, Any>>(emptyMap())
  val items: StateFlow<Map<String, Any>> = mutableItems.asStateFlow()
  var eventSequence = 0L
  /**
   * Drops only that serial's entry. An unknown serial leaves the map unchanged.
   */
  fun connected(sn: String) { synchronized(this) { mutableItems.value = mutableItems.value - sn } }
  fun clear() { synchronized(this) { mutableItems.value = emptyMap() } }
}
