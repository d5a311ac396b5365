/*
 * Adapts values for a downstream collector by classId: ids 0, 1 and any id other than 2 cast each
 * value to CoreConnectivityState and forward one field, while id 2 passes on only Boolean values
 * that are true.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.network.CoreConnectivityState
import kotlinx.coroutines.flow.FlowCollector

class PickupSyncFlowCollector(
    private val downstream: FlowCollector<Any?>,
    private val classId: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val shouldEmitInternetRecovered = when (classId) {
            0 -> {
                downstream.emit((value as CoreConnectivityState).internetValidation)
                return
            }
            1 -> {
                // A null connected counts as connected here, so null emits true and only false
                // emits false.
                downstream.emit((value as CoreConnectivityState).connected != false)
                return
            }
            // A null or false value is dropped, and a value that is not a Boolean makes the cast
            // throw.
            2 -> value as Boolean? == true
            else -> {
                downstream.emit((value as CoreConnectivityState).connected)
                return
            }
        }
        if (shouldEmitInternetRecovered) {
            downstream.emit(value)
        }
    }
}
