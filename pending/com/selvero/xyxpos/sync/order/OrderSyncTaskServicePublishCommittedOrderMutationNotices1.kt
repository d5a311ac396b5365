/*
 * Holds the suspended state of OrderSyncTaskService.publishCommittedOrderMutationNotices across
 * its suspension points. It keeps eight references (node chain, mutation envelope, commit result,
 * string, database, shop token, table-order repository and list), one boolean and a label. None of
 * these are read here.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.sync.order

import androidx.compose.ui.node.NodeChain
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** State kept between suspensions of publishCommittedOrderMutationNotices. */
class OrderSyncTaskServicePublishCommittedOrderMutationNotices1(
    continuation: Continuation<Any?>?
) : ContinuationImpl(continuation) {
    @JvmField var `L$0`: NodeChain? = null
    @JvmField var `L$1`: OrderMutationEnvelope? = null
    @JvmField var `L$2`: OrderMutationCommitResult? = null
    @JvmField var `L$3`: String? = null
    @JvmField var `L$4`: CoreRoomDatabase? = null
    @JvmField var `L$5`: ShopDataScopeToken? = null
    @JvmField var `L$6`: LocalTableOrderRepository? = null
    @JvmField var `L$7`: List<*>? = null
    @JvmField var `Z$0`: Boolean = false
    @JvmField var label: Int = 0
    var result: Result<Any?> = Result.success(null)

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        // The function is reached statically on OrderSyncTaskService, with null and false as its
        // other arguments and this object last, so it resumes from the state held here.
        return OrderSyncTaskService.publishCommittedOrderMutationNotices(null, null, null, null, false, this)
    }
}
