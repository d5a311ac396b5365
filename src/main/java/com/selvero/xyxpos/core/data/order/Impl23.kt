package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

/**
 * Audit-request presentation helpers that callers reach as
 * `WindowInsetsControllerCompat.Impl23` (merged by the shrinker into that library class).
 */
object Impl23 {
    /**
     * Throws unless the detail row and the (possibly deleted) audit request belong to the same
     * detail, parent order and shop the caller names.
     */
    fun requireOrderAuditPresentationIdentity(
        detailId: Long,
        orderId: Long?,
        shopId: Long,
        current: OrderInfoDetailEntity,
        request: OrderAuditRequestSnapshotEntity?,
    ) {
        require(current.id == detailId && current.orderId == orderId && current.deptId == shopId) {
            "审核明细身份不一致 detailId=$detailId orderId=$orderId shopId=$shopId"
        }
        require(request == null || (request.detailId == detailId && request.orderId == orderId && request.shopId == shopId)) {
            "审核请求身份不一致 detailId=$detailId orderId=$orderId shopId=$shopId"
        }
    }

    /**
     * The order type, table name and take number shown with an audit request: read from the
     * parent order (its desk's name for the table), each falling back to [fallback] where the
     * order has none.
     */
    fun resolveOrderAuditPresentation(
        database: CoreRoomDatabase,
        orderId: Long?,
        detailId: Long,
        shopId: Long,
        fallback: OrderAuditPresentationSnapshot?,
    ): OrderAuditPresentationSnapshot {
        val order = orderId?.let { database.orderInfoDao().getByIdForShop(it, shopId) }
        val tableName = order?.deskId?.let { database.deskInfoDao().getById(it, shopId) }?.name
        return OrderAuditPresentationSnapshot(
            orderType = order?.orderType?.takeIf { it.isNotBlank() } ?: fallback?.orderType,
            tableName = tableName?.takeIf { it.isNotBlank() } ?: fallback?.tableName,
            takeNo = order?.takeNo?.takeIf { it.isNotBlank() } ?: fallback?.takeNo,
        )
    }
}
