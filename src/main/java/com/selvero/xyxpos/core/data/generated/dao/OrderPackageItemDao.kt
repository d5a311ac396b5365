package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Query

import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderPackageItemDao {
    @Query("SELECT * FROM order_package_item WHERE order_id = :orderId AND dept_id = :deptId LIMIT 1")
    fun getByOrderId(
        orderId: Long,
        deptId: Long = ShopDataScope.requireCurrentShopId()
    ): List<OrderPackageItemEntity>

    /**
     * deptId comes first and has a default, so callers that omit it must name orderIds. An empty
     * list matches nothing.
     */
    @Query("SELECT * FROM order_package_item WHERE order_id IN (:orderIds) AND dept_id = :deptId")
    fun getByOrderIds(
        deptId: Long = ShopDataScope.requireCurrentShopId(),
        orderIds: List<Long>
    ): List<OrderPackageItemEntity>
}
