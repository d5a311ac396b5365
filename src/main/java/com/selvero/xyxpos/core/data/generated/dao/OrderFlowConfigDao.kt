package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Query
import com.selvero.xyxpos.core.data.order.OrderFlowConfigEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderFlowConfigDao {
    /**
     * Rows of other shops return null, and the default shopId is read again on every call.
     */
    @Query("SELECT * FROM order_flow_config WHERE id=:id AND dept_id=:shopId LIMIT 1")
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): OrderFlowConfigEntity?

    fun insert(entity: OrderFlowConfigEntity)

    fun delete(entity: OrderFlowConfigEntity)

}
