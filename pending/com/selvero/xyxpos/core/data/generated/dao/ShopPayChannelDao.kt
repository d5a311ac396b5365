/*
 * Lists the current shop's payment channels ordered by show_order; deptId defaults to
 * ShopDataScope's current shop id when not passed.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Query
import com.selvero.xyxpos.core.data.settings.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface ShopPayChannelDao {
    @Query("SELECT * FROM shop_pay_channel WHERE dept_id = :deptId ORDER BY show_order")
    fun getAll(deptId: Long = ShopDataScope.requireCurrentShopId()): List<ShopPayChannelEntity>
}
