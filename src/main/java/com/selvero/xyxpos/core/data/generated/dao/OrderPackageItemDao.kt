/*
 * Room queries for order_package_item rows, each filtered by dept_id. Where deptId has a default,
 * ShopDataScope.requireCurrentShopId() supplies it when the call is made. Callers reading the
 * current shop can then pass only the order id.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderPackageItemDao {
    @Query("SELECT * FROM order_package_item WHERE order_id = :orderId AND dept_id = :deptId")
    fun getByOrderId(
        orderId: Long,
        deptId: Long = ShopDataScope.requireCurrentShopId()
    ): List<OrderPackageItemEntity>

    @Query("SELECT * FROM order_package_item WHERE order_id IN (:orderIds) AND dept_id = :deptId")
    fun getByOrderIds(
        deptId: Long = ShopDataScope.requireCurrentShopId(),
        orderIds: List<Long>
    ): List<OrderPackageItemEntity>

    /**
     * Hides items whose parent order is soft-deleted. An item with no parent row at all is still
     * returned.
     */
    @Query("SELECT * FROM order_package_item WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_package_item.order_id AND parent.dept_id = order_package_item.dept_id AND parent.is_deleted = 1) AND id = :id AND dept_id = :deptId LIMIT 1")
    fun getById(id: Long?, deptId: Long): OrderPackageItemEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: List<OrderPackageItemEntity>)

    /**
     * Removes rows outright, unlike the soft delete on orders.
     */
    @Query("DELETE FROM order_package_item WHERE order_id = :orderId AND dept_id = :deptId")
    fun deleteByOrderId(orderId: Long, deptId: Long)
}
