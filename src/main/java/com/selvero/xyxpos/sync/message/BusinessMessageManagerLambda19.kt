/*
 * Re-checks the request context when invoked. classId 0 skips the check for a null context, while
 * any other classId throws NullPointerException on a null one.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal class BusinessMessageManagerLambda19(
    private val context: DeviceControlRequestContext?,
    private val classId: Int
) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            0 -> context?.requireCurrent()
            else -> context!!.requireCurrent()
        }
    }
}
