/*
 * Calls OrderSyncBridge.notifyRemoteOrderImportedListenersOnly for one order id, inside a suspend
 * body that has no suspension point.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class OrderSyncTaskServiceCommitRemoteSnapshotNotifyImported(val orderId: Long, completion: Continuation<Any?>?) : SuspendLambda(1, completion), (Continuation<Any?>) -> Any? {
    override fun invoke(completion: Continuation<Any?>): Any? {
        // A new instance bound to the given completion runs at once and any exception it throws
        // propagates; Unit is returned because nothing suspends.
        OrderSyncTaskServiceCommitRemoteSnapshotNotifyImported(orderId, completion).invokeSuspend(Result.success(Unit))
        return Unit
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(orderId)
        return Unit
    }
}
