/*
 * Holds the state of a suspended publish call on OrderUtilCompleteOrderSettlementSuccess1 and
 * resumes it. invokeSuspend stores the resume value, marks label with its sign bit and calls
 * publish again with empty arguments and itself, so publish reads the order id, JSON strings and
 * revision from the saved fields.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.util.OrderUtilCompleteOrderSettlementSuccess1
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

internal class OrderSyncTaskServiceCommitRemoteSnapshotPublishContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var savedOrderUuid: String? = null
    var savedJson1: String? = null
    var savedJson2: String? = null
    var savedBusinessRevision: Long = 0L
    /**
     * A shared mutable boolean box, so a flag set inside a lambda during publish stays visible
     * after resumption.
     */
    var savedRemoteSnapshotSaved: Ref.BooleanRef? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = label or Int.MIN_VALUE
        return OrderUtilCompleteOrderSettlementSuccess1.publish(
            null,
            null,
            null,
            0L,
            null,
            null,
            null,
            this
        )
    }
}
