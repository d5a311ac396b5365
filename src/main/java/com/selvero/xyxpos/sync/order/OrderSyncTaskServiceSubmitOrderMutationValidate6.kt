/*
 * Wraps submitOrderMutationCommand$validate with its captured coroutine context, two callbacks and
 * expected shop token, so the check can be passed around and called as a plain () -> Unit.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlin.coroutines.CoroutineContext

internal class OrderSyncTaskServiceSubmitOrderMutationValidate6(
    private val execution: CoroutineContext,
    private val validateExecution: () -> Unit,
    private val origin: () -> Unit,
    private val expectedShopToken: ShopDataScopeToken,
) : () -> Unit {
    override fun invoke() {
        OrderSyncTaskService.`submitOrderMutationCommand$validate`(
            execution,
            validateExecution,
            origin,
            expectedShopToken,
        )
    }
}
