/*
 * Applies an order audit status change to one order detail. A detail task and a change callback
 * are built, passed together into a labelled tracked unit of work, and then a relay step runs for
 * the same shop, detail and order.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepositoryDetailTask
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.ADManagerUtilLambda10
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage

/**
 * The detail entity may be null and is passed on unchanged, with detailId and orderId, into the
 * task.
 */
internal fun syncOrderAuditStatusDetail(
    db: CoreRoomDatabase,
    token: ShopDataScopeToken,
    detailId: Long,
    orderId: Long,
    manager: MasterSlaveSyncManager,
    message: BusinessMessage,
    detail: OrderInfoDetailEntity?
) {
    val notification = OrderAuditStatusChangedCallback(manager, token, message)
    val action = LocalTableOrderRepositoryDetailTask(db, detail, detailId, token, orderId)
    // Runs the detail update in a shop-scoped transaction, tracked under the token and database identity.
    CoreAppUpdateBusinessWork.track(
        buildString {
            append("shop-transaction token=")
            append(token)
            append(" database=")
            // The identity hash keeps labels for separate database instances under one token
            // usually distinct.
            append(System.identityHashCode(db))
        },
        ADManagerUtilLambda10(db, token, notification, action, 1)
    )
    // Runs only after track returns, and receives both the token and the shopId read from it.
    OrderSyncTaskService.retireStaleOrderAuditRequestRelay(
        db,
        token,
        token.shopId,
        detailId,
        orderId
    )
}
