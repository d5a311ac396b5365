package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Query

import com.selvero.xyxpos.core.data.order.OrderPaymentTransactionEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderPaymentTransactionDao {

    /**
     * id breaks ties on equal create_time, so the order is stable. A null paymentId returns an
     * empty list.
     */
    @Query("SELECT * FROM order_payment_transaction WHERE payment_id = :paymentId AND dept_id = :deptId ORDER BY create_time ASC, id ASC")
    fun getByPaymentId(
        paymentId: Long?,
        deptId: Long = ShopDataScope.requireCurrentShopId()
    ): List<OrderPaymentTransactionEntity>

    @Query("SELECT * FROM order_payment_transaction WHERE id = :id AND dept_id = :deptId LIMIT 1")
    fun getById(id: Long?, deptId: Long): OrderPaymentTransactionEntity?

    @Query("SELECT * FROM order_payment_transaction WHERE payment_id IN (:paymentIds) AND dept_id = :deptId ORDER BY payment_id ASC, create_time ASC, id ASC")
    fun getByPaymentIds(deptId: Long, paymentIds: List<Long>): List<OrderPaymentTransactionEntity>
}
