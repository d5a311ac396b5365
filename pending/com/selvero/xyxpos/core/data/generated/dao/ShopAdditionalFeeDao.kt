/*
 * Returns the current shop's additional fees sorted by fee_type; deptId defaults to
 * ShopDataScope's current shop id when omitted.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Query
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface ShopAdditionalFeeDao {
    @Query("SELECT * FROM shop_additional_fee WHERE dept_id = :deptId ORDER BY fee_type")
    fun getAll(deptId: Long = ShopDataScope.requireCurrentShopId()): List<ShopAdditionalFeeEntity>
}
