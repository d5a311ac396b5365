package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Query

import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderPaymentDao {

    /**
     * A null orderId matches no rows, as = NULL is never true in SQL.
     */
    @Query("SELECT * FROM order_payment WHERE order_id = :orderId AND dept_id = :deptId")
    fun getByOrderId(
        orderId: Long?,
        deptId: Long = ShopDataScope.requireCurrentShopId()
    ): List<OrderPaymentEntity>
}
