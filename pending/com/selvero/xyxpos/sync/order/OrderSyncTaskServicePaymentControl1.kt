/*
 * Holds the suspended state of OrderSyncTaskService.paymentControl: the service, three saved
 * references and a label. On resume it stores the result and calls paymentControl again with
 * itself, so the call continues from this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** State kept between suspensions of [OrderSyncTaskService.paymentControl]. */
class OrderSyncTaskServicePaymentControl1(
    @JvmField val `this$0`: OrderSyncTaskService,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    @JvmField var `L$2`: ShopDataScopeToken? = null
    @JvmField var `L$3`: MasterSlaveSyncManager? = null
    @JvmField var `L$4`: SyncLeaderFenceToken? = null
    @JvmField var label: Int = 0
    var result: Result<Any?> = Result.success(null)

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Int.MIN_VALUE sets only the top bit, so label 2 becomes 0x80000002 while the low bits
        // keep the step.
        this.label = this.label or Int.MIN_VALUE
        return `this$0`.paymentControl(null, null, null, this)
    }
}
