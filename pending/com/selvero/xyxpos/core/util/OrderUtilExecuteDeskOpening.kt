/*
 * Wraps one of several validation sequences as a plain no-argument function, so a caller can pass
 * it wherever a () -> Unit is expected. The constructor fixes the coroutine context, the scope
 * token, an extra validation callback and a selector, and each invoke runs the sequence that the
 * selector picks. Some selectors run their checks inline. The others delegate to a validate helper
 * on another type and pass it the same three values. The instance keeps only its constructor
 * values, so the same object can be invoked more than once.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.handover.HandoverReportQueueResumePending
import com.selvero.xyxpos.core.data.order.FormerMasterPendingRecoveryReceive
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceApplyOrderMutationCommand
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.CoroutineContext

/** Shop-scope validation step shared by the order helpers; [classId] selects which check runs. */
class OrderUtilExecuteDeskOpening(
    private val execution: CoroutineContext,
    private val token: ShopDataScopeToken,
    private val validateExecution: () -> Unit,
    private val classId: Int
) : () -> Unit {

    /**
     * This secondary constructor takes the callback before the token and only reorders the
     * arguments into the primary constructor.
     */
    constructor(
        execution: CoroutineContext,
        validateExecution: () -> Unit,
        token: ShopDataScopeToken,
        classId: Int
    ) : this(execution, token, validateExecution, classId)

    override fun invoke() {
        when (classId) {
            0 -> {
                // Cancellation is checked first, so a cancelled coroutine throws before the
                // callback or any scope lookup runs.
                execution.ensureActive()
                validateExecution()
                ShopDataScope.requirePublishedBinding(token)
                // check throws IllegalStateException unless the token's mutation authority
                // resolves to LOCAL_AUTHORITY.
                check(OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY)
            }
            1 -> HandoverReportQueueResumePending.invokeSuspendValidate(token, execution, validateExecution)
            2, 3, 4 -> OrderUtilCompleteOrderSettlement.invokeSuspendValidateExecution(token, execution, validateExecution)
            // Case 5 runs case 0's steps without the authority check, and it checks the binding
            // before calling the callback.
            5 -> {
                execution.ensureActive()
                ShopDataScope.requirePublishedBinding(token)
                validateExecution()
            }
            6 -> FormerMasterPendingRecoveryReceive.invokeSuspendValidate(token, execution, validateExecution)
            7 -> OrderSyncBridge.submitOrderMutationValidate(token, execution, validateExecution)
            8 -> PosShiftSession.ensureOnMasterValidate(token, execution, validateExecution)
            // Cases 9, 14 and 15 require the token's scope to be unchanged rather than published,
            // and case 11 runs the same two checks in the opposite order.
            9, 14, 15 -> {
                execution.ensureActive()
                validateExecution()
                ShopDataScope.requireUnchanged(token)
            }
            10 -> OrderUtilExecuteDeskCleaningCommand.invokeSuspendValidate(token, execution, validateExecution)
            11 -> {
                execution.ensureActive()
                ShopDataScope.requireUnchanged(token)
                validateExecution()
            }
            // Selectors 12 and 13 share one delegate. Any value not matched above, including a
            // negative one, reaches the final branch.
            12, 13 -> OrderSyncTaskServiceApplyOrderMutationCommand.invokeSuspendValidate(token, execution, validateExecution)
            else -> OrderSyncTaskService.sendOrderMutationPlanAndAwaitCommitValidate(token, execution, validateExecution)
        }
    }
}
