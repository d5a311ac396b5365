/*
 * A one-argument suspend lambda with two modes, chosen by which constructor is used. The string
 * constructor sets selector 0, the database constructor sets selector 1, and contextJson holds
 * whichever value was given. invoke builds a fresh copy bound to the given continuation and runs
 * its body at once, returning Unit rather than the body's result. Mode 0 runs an
 * OrderUtilPersistAction under ShopDataScope.withUnchanged for the token. Mode 1 passes the detail
 * id, the database and the token to ConfirmedLocalMutation.deferCommittedViewRefresh.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class OrderUtilFinishApprovalPostCommit2 private constructor(
    private val classId: Int,
    private val contextJson: Any?,
    private val continuationToken: ShopDataScopeToken,
    private val detailId: Long,
    continuation: Continuation<Any?>?
) : SuspendLambda(1, continuation), Function1<Continuation<Unit>, Any?> {

    constructor(
        detailId: Long,
        continuationToken: ShopDataScopeToken,
        contextJson: String,
        continuation: Continuation<Any?>?
    ) : this(0, contextJson, continuationToken, detailId, continuation)

    constructor(
        database: CoreRoomDatabase,
        detailId: Long,
        continuationToken: ShopDataScopeToken,
        continuation: Continuation<Any?>?
    ) : this(1, database, continuationToken, detailId, continuation)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Continuation<Unit>): Any? {
        val completion = p1 as Continuation<Any?>
        when (classId) {
            // The cast succeeds because each public constructor pairs its selector with a matching
            // contextJson type, and the primary constructor is private, so no mismatched pair can
            // be built.
            0 -> OrderUtilFinishApprovalPostCommit2(detailId, continuationToken, contextJson as String, completion)
            else -> OrderUtilFinishApprovalPostCommit2(contextJson as CoreRoomDatabase, detailId, continuationToken, completion)
        }.invokeSuspend(Result.success(Unit))
        return Unit
    }

    override fun invokeSuspend(it: Result<Any?>): Any? {
        when (classId) {
            0 -> ShopDataScope.withUnchanged(
                continuationToken,
                OrderUtilPersistAction(detailId, continuationToken, contextJson as String)
            )
            else -> ConfirmedLocalMutation.deferCommittedViewRefresh(
                detailId,
                contextJson as CoreRoomDatabase,
                continuationToken
            )
        }
        // The delegates' results are discarded, and the body completes on its first run with Unit.
        return Unit
    }

}
