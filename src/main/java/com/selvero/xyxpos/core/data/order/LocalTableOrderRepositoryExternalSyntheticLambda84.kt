/*
 * Batch-loads one kind of order data for a shop's order ids, chosen by mode. Modes 0–3 give
 * details, goods items, package items and payments, and any mode above 4 or below 0 gives state
 * from KdsStateStore, each grouped by orderId. Mode 4 returns HandlerCompat's result ungrouped.
 */
package com.selvero.xyxpos.core.data.order


class LocalTableOrderRepositoryExternalSyntheticLambda84(
    val repository: LocalTableOrderRepository,
    val shopId: Long,
    val ids: ArrayList<Long>,
    val mode: Int
) : () -> Any {

    /**
     * This secondary constructor takes ids before shopId and only reorders the arguments for the
     * primary constructor.
     */
    constructor(repository: LocalTableOrderRepository, ids: ArrayList<Long>, shopId: Long, mode: Int) :
        this(repository, shopId, ids, mode)

    override fun invoke(): Any {
        return when (mode) {
            0 -> repository.orderInfoDetailDao.getByOrderIds(shopId, ids).groupBy { it.orderId }
            1 -> repository.orderGoodsItemDao.getByOrderIds(shopId, ids).groupBy { it.orderId }
            2 -> repository.orderPackageItemDao.getByOrderIds(shopId, ids).groupBy { it.orderId }
            3 -> repository.orderPaymentDao.getByOrderIds(shopId, ids).groupBy { it.orderId }
            // The ids are turned into a set here, so duplicate ids reach this loader only once.
            4 -> HandlerCompat.loadByOrderIds(repository.database, shopId, ids.toSet())
            else -> KdsStateStore.loadForOrders(repository.database, shopId, ids).groupBy { it.orderId }
        }
    }
}
