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
}
