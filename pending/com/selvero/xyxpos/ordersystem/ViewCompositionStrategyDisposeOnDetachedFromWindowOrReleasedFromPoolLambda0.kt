package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.currentTableStatusSnapshotAuthority

/**
 * The order-sync bridge's authority providers; [classId] selects which one runs. Ids not listed
 * fall through to the table-status snapshot authority. Callers get back Any?, so each casts it to
 * the type its classId produces.
 */
class ViewCompositionStrategyDisposeOnDetachedFromWindowOrReleasedFromPoolLambda0(
    val classId: Int
) : (ShopDataScopeToken) -> Any? {

    override fun invoke(token: ShopDataScopeToken): Any? {
        return when (classId) {
            24 -> OrderSyncTaskService.resolveOrderMutationAuthority(token)
            else -> OrderSyncTaskService.currentTableStatusSnapshotAuthority(token)
        }
    }
}
