/*
 * Returns the current shop's additional fees; deptId defaults to
 * ShopDataScope's current shop id when omitted.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Query
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface ShopAdditionalFeeDao {
    @Query("SELECT * FROM shop_additional_fee WHERE deptId = :deptId")
    fun getAll(deptId: Long = ShopDataScope.requireCurrentShopId()): List<ShopAdditionalFeeEntity>

    fun insertAll(list: List<ShopAdditionalFeeEntity>)

    fun deleteAll(list: List<ShopAdditionalFeeEntity>)
}
