package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * The local writes of a submitted order report (OrderReportRemoteRepositoryLambda1), each inside
 * the caller's shop transaction.
 */

/**
 * The backend already holds the stored revision of [orderId] (its acknowledgement has that
 * revision): the order row is marked reported for it. True when a row of this shop was marked.
 */
internal fun CoreRoomDatabase.refreshOrderRevision(orderId: Long, token: ShopDataScopeToken): Boolean {
    check(inTransaction())
    ShopDataScope.requireUnchanged(token)
    val order = orderInfoDao().getByIdForShop(orderId, token.shopId) ?: return false
    if (order.reported) return true
    return orderInfoDao().updateReported(orderId, token.shopId) > 0
}

/**
 * The backend answered SYNCED for [request]: its revision is recorded as the order's backend
 * acknowledgement, and the order row is marked reported while it still stands at that revision
 * (a later local change stays unreported, so it is reported again).
 */
internal fun CoreRoomDatabase.persistOrderReportAcknowledgement(
    orderId: Long,
    request: OrderReportRequest,
    token: ShopDataScopeToken,
) {
    check(inTransaction())
    ShopDataScope.requireUnchanged(token)
    require(orderId > 0L && request.orderInfo.id == orderId)
    val revision = (request.orderInfo.revision ?: 0).toLong()
    orderProcessPersistenceDao().recordBackendConfirmation(
        OrderBackendAcknowledgementEntity(token.shopId, orderId, revision, System.currentTimeMillis()),
    )
    val current = orderInfoDao().getByIdForShop(orderId, token.shopId) ?: return
    if ((current.revision ?: 0).toLong() == revision && !current.reported) {
        orderInfoDao().updateReported(orderId, token.shopId)
    }
}

/**
 * Stores the flow config the backend accepted with the report of [orderId], unless the stored one
 * changed since [original] was read before the submit (then the newer local config stays).
 */
internal fun CoreRoomDatabase.upsertOrderFlowConfigFromSync(
    orderId: Long,
    original: OrderFlowConfigEntity?,
    config: OrderFlowConfigEntity,
    token: ShopDataScopeToken,
) {
    check(inTransaction())
    ShopDataScope.requireUnchanged(token)
    require(config.id == orderId && config.deptId == token.shopId)
    val stored = orderFlowConfigDao().getById(orderId, token.shopId)
    if (stored != original) return
    if (stored == config) return
    orderFlowConfigDao().insert(config)
}
