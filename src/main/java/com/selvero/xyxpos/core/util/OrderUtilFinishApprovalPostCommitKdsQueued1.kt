/*
 * A one-argument suspend lambda that, when invoked, copies itself onto the caller's continuation
 * and runs its body at once. The body reads the database from CoreDatabaseManager and builds a
 * KdsOrderNoticeProducerLambda3 from the order id, the detail id, the database and the token. It
 * then hands that producer to CoreAppUpdateBusinessWork.track under a label that names the token
 * and the database.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.base.FlowTraceUiLambda
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducerLambda3
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class OrderUtilFinishApprovalPostCommitKdsQueued1(
    private val targetOrderId: Long,
    private val detailId: Long,
    private val continuationToken: ShopDataScopeToken,
    continuation: Continuation<Any?>?
) : SuspendLambda(1, continuation), Function1<Continuation<Unit>, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(completion: Continuation<Unit>) = OrderUtilFinishApprovalPostCommitKdsQueued1(
        targetOrderId,
        detailId,
        continuationToken,
        completion as Continuation<Any?>
    ).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Unit {
        // Queue the KDS order notice inside a tracked shop transaction.
        val database = CoreDatabaseManager.database
        val validationToken = continuationToken
        val transactionName = FlowTraceUiLambda(5)
        val transactionBody = KdsOrderNoticeProducerLambda3(
            targetOrderId,
            detailId,
            database,
            validationToken
        )
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$validationToken database=${System.identityHashCode(database)}",
            ADManagerUtilLambda10(database, validationToken, transactionName, transactionBody, 1)
        )
        return Unit
    }

}
