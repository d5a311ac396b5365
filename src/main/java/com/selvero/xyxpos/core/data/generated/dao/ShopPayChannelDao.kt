/*
 * Lists the current shop's payment channels; deptId defaults to
 * ShopDataScope's current shop id when not passed.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface ShopPayChannelDao {
    @Query("SELECT * FROM shop_pay_channel WHERE dept_id = :deptId")
    fun getAll(deptId: Long = ShopDataScope.requireCurrentShopId()): List<ShopPayChannelEntity>

    @Query("SELECT * FROM shop_pay_channel WHERE id = :id AND dept_id = :deptId LIMIT 1")
    fun getById(id: Long, deptId: Long): ShopPayChannelEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(rows: List<ShopPayChannelEntity>)

    @Delete
    fun delete(row: ShopPayChannelEntity)
}
