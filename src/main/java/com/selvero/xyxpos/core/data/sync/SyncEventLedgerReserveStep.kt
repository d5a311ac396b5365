/*
 * Builds suspend steps bound to a database and a shop token. The lease-reserve step registers a
 * tracked work item whose body runs a Room transaction that checks cancellation and then the shop
 * scope. The other steps pass the database and token to the goods inventory managers; three of
 * them add a fixed reason string.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/** Tracks a shop transaction on [database] that stays bound to [token]. */
private fun trackShopTransaction(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    ensureActive: () -> Unit,
    runInDatabase: (Runnable) -> Unit
) {
    // The label joins the token with the database object's identity hash, so two database
    // instances give different labels for the same token.
    CoreAppUpdateBusinessWork.track(
        "shop-transaction token=$token database=${System.identityHashCode(database)}"
    ) {
        // The checks run only inside runInDatabase, which the reserve step maps to
        // database.runInTransaction.
        runInDatabase(Runnable {
            // Cancellation is checked before the scope, so a cancelled coroutine stops before the
            // scope check runs.
            ensureActive()
            ShopDataScope.requireUnchanged(token)
        })
    }
}

/**
 * The Job is read from the coroutine context when the step runs, before the transaction starts.
 * The transaction body can then check that job from inside the transaction, and if the context has
 * no Job the check does nothing.
 */
internal fun reserveIncomingLeaseStep(
    database: CoreRoomDatabase,
    expectedShopToken: ShopDataScopeToken
): suspend () -> Unit = {
    val job = coroutineContext[Job]
    trackShopTransaction(
        database,
        expectedShopToken,
        { job?.ensureActive() },
        { body -> database.runInTransaction(body) }
    )
}

/**
 * Inventory report tagged "approval_create_order".
 */
internal fun approvalCreateOrderInventoryReport(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken
): suspend () -> Unit = {
    GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(database, token, "approval_create_order")
}

/**
 * Inventory report tagged "approval_add_dish".
 */
internal fun approvalAddDishInventoryReport(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken
): suspend () -> Unit = {
    GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(database, token, "approval_add_dish")
}

/**
 * Inventory report tagged "approval_create_quick_order".
 */
internal fun approvalCreateQuickOrderInventoryReport(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken
): suspend () -> Unit = {
    GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(database, token, "approval_create_quick_order")
}

/**
 * Refreshes the goods inventory cache for the token without a reason tag.
 */
internal fun goodsInventoryCacheRefresh(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken
): suspend () -> Unit = {
    GoodsInventoryManager.refreshCache(database, token)
}
