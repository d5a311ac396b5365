/*
 * Holds the saved state of one suspended sendStaffSessionSnapshot call, with fields the service
 * can fill between suspensions; each resume stores the result and calls the service method again,
 * passing this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.staff.StaffSessionSnapshotPayload
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class StaffSessionSnapshotContinuation(
    private val service: OrderSyncTaskService,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    var savedSessionId: String? = null
    var savedDeviceId: String? = null
    var savedPayload: StaffSessionSnapshotPayload? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit of label and keeps its lower bits, and the call below passes null
        // arguments.
        label = label or Int.MIN_VALUE
        return service.sendStaffSessionSnapshot(null, null, this)
    }
}
