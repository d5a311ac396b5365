/*
 * Holds the suspended state of OrderUtil.finishApprovalPostCommit between resumptions. Its fields
 * keep that call's locals and label, and each resume re-enters the method with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.jvm.internal.ContinuationImpl

class OrderUtilFinishApprovalPostCommit1(
    private val util: OrderUtil,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var detailId: Long = 0
    var targetOrderId: Long = 0
    var firstText: String? = null
    var secondText: String? = null
    var continuationToken: ShopDataScopeToken? = null
    var kdsQueued: Boolean = false
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit of label is set before re-entry, and the lower bits keep the stored resume
        // point.
        label = label or Int.MIN_VALUE
        return util.finishApprovalPostCommit(0L, null, null, null, null, this)
    }

}
