/*
 * Replaces one kind of child row for an order by deleting that order's existing rows of the chosen
 * kind for the current shop and then inserting the given list.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal class LocalTableOrderChildRowsLambda(
    private val repository: LocalTableOrderRepository,
    private val orderId: Long,
    private val kind: Int
) : (List<*>) -> Unit {
    override fun invoke(rows: List<*>) {
        // The cast is unchecked, so callers must pass rows of the type that the DAO chosen by kind
        // expects.
        @Suppress("UNCHECKED_CAST")
        val typedRows = rows as List<Nothing>
        // Replaces the order's child rows: 0 = details, 1 = goods items, otherwise package items.
        when (kind) {
            0 -> {
                // Because deletion comes first, an empty list leaves the order with no rows of
                // this kind, and the shop id comes from the current scope rather than from the
                // rows.
                repository.orderInfoDetailDao.deleteByOrderId(orderId, ShopDataScope.requireCurrentShopId())
                repository.orderInfoDetailDao.insertAll(typedRows)
            }
            1 -> {
                repository.orderGoodsItemDao.deleteByOrderId(orderId, ShopDataScope.requireCurrentShopId())
                repository.orderGoodsItemDao.insertAll(typedRows)
            }
            else -> {
                repository.orderPackageItemDao.deleteByOrderId(orderId, ShopDataScope.requireCurrentShopId())
                repository.orderPackageItemDao.insertAll(typedRows)
            }
        }
    }
}
