/*
 * Holds the state of a suspended compensateCommittedOrderMutation call on OrderSyncTaskService so
 * that call can continue where it stopped. The saved fields keep the values the call still needs
 * after a suspension. result receives the value the call resumes with, and label records which
 * step comes next. On resume, invokeSuspend re-enters the service method with placeholder
 * arguments and itself as the continuation, so the method must read its real inputs back from this
 * object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import kotlin.coroutines.jvm.internal.ContinuationImpl

class CompensateCommittedOrderMutationContinuation(val service: OrderSyncTaskService, completion: ContinuationImpl?) : ContinuationImpl(completion) {
    var savedBody: String? = null
    var savedEnvelope: OrderMutationEnvelope? = null
    var savedCommitResult: OrderMutationCommitResult? = null
    var savedBundle: OrderSyncBundle? = null
    var savedDatabase: CoreRoomDatabase? = null
    var savedResolvedRequestScope: ShopDataScopeToken? = null
    var savedTargetScopeToken: ShopDataScopeToken? = null
    var savedManager: MasterSlaveSyncManager? = null
    var savedBlock: (() -> Any?)? = null
    var savedRepository: LocalTableOrderRepository? = null
    var savedDeviceConfig: SyncLocalDeviceConfig? = null
    var savedIterator: Iterator<*>? = null
    var savedFlag: Boolean = false
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit of label so the re-entered method can tell a resume from a fresh call,
        // while the lower bits still name the step.
        this.label = label or Int.MIN_VALUE
        return service.compensateCommittedOrderMutation(
            null,
            null,
            null,
            null,
            false,
            null,
            this
        )
    }
}
