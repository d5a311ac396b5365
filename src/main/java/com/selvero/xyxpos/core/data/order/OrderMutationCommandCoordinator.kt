package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Runs an order mutation command under the current order authority. [execution] rechecks the
 * caller's conditions and throws when they no longer hold.
 */
interface OrderMutationCommandCoordinator {
    suspend fun submit(
        database: CoreRoomDatabase,
        request: OrderMutationRequest,
        shopToken: ShopDataScopeToken,
        execution: () -> Unit,
    ): OrderMutationSubmitResult
}
