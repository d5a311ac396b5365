/*
 * Declares access to order_payment rows, keyed by order or payment id together with dept_id.
 * getByOrderId queries by order_id and dept_id, and takes the current shop from ShopDataScope
 * unless deptId is passed.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Query

import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderPaymentDao {

    /**
     * A null orderId compares as NULL in SQL, so the result is an empty list.
     */
    @Query("SELECT * FROM order_payment WHERE order_id = :orderId AND dept_id = :deptId")
    fun getByOrderId(
        orderId: Long?,
        deptId: Long = ShopDataScope.requireCurrentShopId()
    ): List<OrderPaymentEntity>

    fun insert(payment: OrderPaymentEntity)

    fun insertAll(items: List<OrderPaymentEntity>)

    fun deleteByOrderId(orderId: Long, deptId: Long)

    fun getById(id: Long?, deptId: Long): OrderPaymentEntity?

    fun getByIds(deptId: Long, ids: List<Long>): ArrayList<OrderPaymentEntity>

    fun getByOrderIds(deptId: Long, orderIds: List<Long>): ArrayList<OrderPaymentEntity>

    fun updateHandoverId(handoverId: Long, deptId: Long, ids: List<Long>)

    fun existsById(id: Long): Boolean

    fun getByHandoverId(handoverId: Long?, deptId: Long): ArrayList<OrderPaymentEntity>
}
