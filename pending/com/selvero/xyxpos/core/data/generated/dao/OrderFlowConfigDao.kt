package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Query
import com.selvero.xyxpos.core.data.order.OrderFlowConfigEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderFlowConfigDao {
    /**
     * Soft-deleted rows and rows of other shops return null, and the default shopId is read again
     * on every call.
     */
    @Query("SELECT * FROM order_flow_config WHERE id=:id AND deptId=:shopId AND is_deleted=0 LIMIT 1")
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): OrderFlowConfigEntity?

}
