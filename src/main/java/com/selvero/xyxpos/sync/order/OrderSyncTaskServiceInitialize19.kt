package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import org.json.JSONObject
import kotlin.coroutines.Continuation

/**
 * The database-bound command channels the application installs, chosen by id: 0 the desk
 * cleaning (OrderMutationSyncHandler.deskCleaning: here or on the master by the order
 * authority), any other id the payment commands (paymentControl). arity and completion are the
 * compiled lambda's and take no part.
 */
class OrderSyncTaskServiceInitialize19<C, R>(
    @Suppress("unused") private val arity: Int,
    @Suppress("unused") private val completion: Continuation<Any?>?,
    private val id: Int,
) : suspend (CoreRoomDatabase, C, ShopDataScopeToken) -> R {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(database: CoreRoomDatabase, command: C, token: ShopDataScopeToken): R =
        when (id) {
            0 -> OrderMutationSyncHandler.deskCleaning(database, command as DeskCleaningCommand, token) as R
            else -> OrderSyncTaskService.paymentControl(database, command as JSONObject, token) as R
        }
}
