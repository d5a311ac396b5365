/*
 * Defines a function object that switches on an integer code to either add Long values to a shared
 * set or check device info and maps against that set.
 */
package com.selvero.xyxpos.core.pickup

import com.selvero.xyxpos.core.util.DpKt.readableForSelection
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreOnlineDeviceInfo

// One callback type shared by several reader lambdas; [classId] picks which one runs.
class PickupQueueReaderForSelectionResponse(
    val classId: Int,
    val set: LinkedHashSet<Any?>,
) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? = when (classId) {
        0 -> {
            // A non-Long argument throws ClassCastException here, and the same holds in case 1.
            set.add(o as Long)
            Unit
        }
        1 -> {
            set.add(o as Long)
            Unit
        }
        2 -> (o as CoreOnlineDeviceInfo).sn in set
        // Copies fields from the online device into a runtime info, with the last argument set by
        // whether its sn is in the set.
        3 -> with(o as CoreOnlineDeviceInfo) { CoreDeviceRuntimeInfo(sn, deviceId, displayName, "", ipText, null, false, sn in set) }
        else -> readableForSelection("planId", o as Map<*, *>).let { it == null || it in set }
    }
}
