/*
 * Room access to desk rows scoped by shop; getById falls back to
 * ShopDataScope.requireCurrentShopId() when the caller passes no shopId, while the other queries
 * need it passed.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface DeskInfoDao {
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): DeskInfoEntity?

    fun getAll(shopId: Long): List<DeskInfoEntity>

    /** The shop's enabled desks (status = 1) in the given use status. */
    fun getEnabledByUseStatus(shopId: Long, useStatus: String): List<DeskInfoEntity>

    fun insert(entity: DeskInfoEntity)

    fun update(entity: DeskInfoEntity)
}
