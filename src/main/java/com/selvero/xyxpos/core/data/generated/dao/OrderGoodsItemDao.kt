/*
 * Reads the live order goods items of a shop, listing each order's items by create_time with id
 * breaking ties.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Query
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderGoodsItemDao {
    @Query("SELECT * FROM order_goods_item WHERE order_id=:orderId AND deptId=:shopId AND is_deleted=0 ORDER BY create_time ASC, id ASC")
    fun getByOrderId(orderId: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): ArrayList<OrderGoodsItemEntity>

    /**
     * shopId comes first and has a default, so a caller relying on the current shop must pass
     * orderIds by name; the results are grouped by order_id ascending.
     */
    @Query("SELECT * FROM order_goods_item WHERE deptId=:shopId AND is_deleted=0 AND order_id IN (:orderIds) ORDER BY order_id ASC, create_time ASC, id ASC")
    fun getByOrderIds(shopId: Long = ShopDataScope.requireCurrentShopId(), orderIds: List<Long>): ArrayList<OrderGoodsItemEntity>

    fun insertAll(entities: List<OrderGoodsItemEntity>)

    fun deleteByOrderId(orderId: Long, deptId: Long)

    fun getById(id: Long?, deptId: Long): OrderGoodsItemEntity?
}
