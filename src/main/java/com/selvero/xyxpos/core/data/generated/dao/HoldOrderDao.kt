/*
 * Stores held orders per shop (dept_id) with soft deletion. insert tries a plain insert, and when
 * IGNORE reports a conflict with -1 it overwrites the row only after confirming that the id exists
 * in the same shop.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.selvero.xyxpos.core.data.order.HoldOrderEntity

@Dao
interface HoldOrderDao {
    @Query("SELECT * FROM hold_order WHERE id=:id AND dept_id=:shopId LIMIT 1")
    fun getIncludingDeleted(id: Long?, shopId: Long): HoldOrderEntity?

    @Query("SELECT * FROM hold_order WHERE is_deleted = 0 AND id = :id AND dept_id = :deptId LIMIT 1")
    fun getById(id: Long, deptId: Long): HoldOrderEntity?

    /** Soft-deletes the hold; 0 when no live row of that shop has the id. */
    @Query("UPDATE hold_order SET is_deleted = 1, deleted_at = :deleteTime WHERE id = :id AND dept_id = :deptId AND is_deleted = 0")
    fun markDeleted(id: Long, deptId: Long, deleteTime: Long): Int

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertRows(entity: HoldOrderEntity): Long

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateRows(entity: HoldOrderEntity): Int

    @Transaction
    fun insert(entity: HoldOrderEntity) {
        val shopId = requireNotNull(entity.deptId)
        require(shopId > 0L)
        if (insertRows(entity) == -1L) {
            // getIncludingDeleted also matches soft-deleted rows, so a deleted hold of this shop
            // is overwritten; an id held only by another shop throws and rolls back.
            check(getIncludingDeleted(entity.id, shopId) != null) { "挂单主键属于其它店铺" }
            updateRows(entity)
        }
    }

}
