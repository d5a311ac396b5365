/*
 * Advances the revision of a single order through OrderSyncBridge. The id is wrapped in a
 * one-element list and remoteShopId is passed through unchanged, null included.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class OrderSyncTaskServiceCommitRemoteSnapshotAdvanceRevision(val orderId: Long, val remoteShopId: Long?, completion: Continuation<Any?>?) : SuspendLambda(1, completion), (Continuation<Any?>) -> Any? {
    override fun invoke(completion: Continuation<Any?>): Any? {
        // Rebinds a fresh copy to the given completion and runs it at once; the body never
        // suspends, so Unit is returned.
        OrderSyncTaskServiceCommitRemoteSnapshotAdvanceRevision(orderId, remoteShopId, completion).invokeSuspend(Result.success(Unit))
        return Unit
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        OrderSyncBridge.advanceOrderRevision(
            listOf(orderId),
            remoteShopId
        )
        return Unit
    }
}
