/*
 * Keeps desk records per shop (deptId) with soft deletion, and every read except
 * getIncludingDeleted skips is_deleted=1 rows. insertAll and saveOrderContext insert with IGNORE
 * and treat a -1 row id as a key that is already held. insertAll checks that the key belongs to
 * the current shop before it overwrites the row. A record counts as in use while its
 * deskFlowStatus is USING, DINING or TO_BE_CLEANED.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

@Dao
interface DeskRecordDao {
    /**
     * A null id never matches, because id=NULL is not true in SQL, so the result is null. The
     * default shopId is read from the current scope on each call that omits it.
     */
    @Query("SELECT * FROM desk_record WHERE id=:id AND deptId=:shopId AND is_deleted=0 LIMIT 1")
    fun getById(id: Long?, shopId: Long = ShopDataScope.requireCurrentShopId()): DeskRecordEntity?

    @Query("SELECT * FROM desk_record WHERE id=:id AND deptId=:shopId LIMIT 1")
    fun getIncludingDeleted(id: Long, shopId: Long): DeskRecordEntity?

    @Query("SELECT * FROM desk_record WHERE id IN (:ids) AND deptId=:shopId AND is_deleted=0")
    fun getByIds(shopId: Long, ids: List<Long>): List<DeskRecordEntity>

    @Query("SELECT * FROM desk_record WHERE orderId IN (:orderIds) AND deptId=:shopId AND is_deleted=0")
    fun getByOrderIds(shopId: Long, orderIds: List<Long>): List<DeskRecordEntity>

    /** The newest record (highest id) of each desk of the shop. */
    @Query("SELECT * FROM desk_record WHERE deptId=:shopId AND is_deleted=0 AND id IN (SELECT MAX(id) FROM desk_record WHERE deptId=:shopId AND is_deleted=0 GROUP BY deskId)")
    fun getLatestPerDesk(shopId: Long): List<DeskRecordEntity>

    /** The newest record (highest id) of the desk other than [excludedId]. */
    @Query("SELECT * FROM desk_record WHERE deskId=:deskId AND id<>:excludedId AND deptId=:shopId AND is_deleted=0 ORDER BY id DESC LIMIT 1")
    fun getLatestByDeskExcluding(deskId: Long, excludedId: Long, shopId: Long): DeskRecordEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertRows(entities: List<DeskRecordEntity>): List<Long>

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateRows(entities: List<DeskRecordEntity>): Int

    @Transaction
    fun insertAll(entities: List<DeskRecordEntity>) {
        if (entities.isEmpty()) return
        val shopId = ShopDataScope.requireCurrentShopId()
        // Every entity must carry the current shop's deptId; a single mismatch throws before any
        // row is read or written.
        require(entities.all { it.deptId == shopId })
        // 已软删除的记录不再插入
        val deletedIds = entities.mapNotNull { it.id }.chunked(300)
            .flatMap { ids -> getDeletedIds(shopId, ids) }
            .toSet()
        // Ids are checked 300 per query. For ids 5 and 6, where 6 is already soft-deleted in this
        // shop, only 5 is inserted.
        val toInsert = entities.filterNot { it.id in deletedIds }
        // Row ids come back in list order, with -1 where IGNORE skipped a conflicting row, and the
        // next step uses them to find the conflicts.
        val rowIds = insertRows(toInsert)
        // 插入冲突的记录必须属于当前店铺，随后改为更新
        val conflicts = toInsert.filterIndexed { index, _ -> rowIds[index] == -1L }
        val ownedIds = conflicts.mapNotNull { it.id }.chunked(300)
            .flatMap { ids -> getByIds(shopId, ids) }
            .map { it.id }
            .toSet()
        // getByIds returns only live rows of this shop, so a conflicting id held by another shop
        // fails here, and the exception rolls back the inserts made above.
        check(conflicts.all { it.id in ownedIds }) { "开桌记录主键属于其它店铺" }
        updateRows(conflicts)
    }

    /** One record, written as insertAll writes it (a soft-deleted id stays deleted). */
    fun insert(entity: DeskRecordEntity) = insertAll(listOf(entity))

    /** Soft-deletes the live records of the shop with these ids; returns how many rows changed. */
    @Query("UPDATE desk_record SET is_deleted=1, deleted_at=:deletedAt WHERE id IN (:ids) AND deptId=:shopId AND is_deleted=0")
    fun markDeletedIds(shopId: Long, deletedAt: Long, ids: List<Long>): Int

    @Query("SELECT id FROM desk_record WHERE id IN (:ids) AND deptId=:shopId AND is_deleted=1")
    fun getDeletedIds(shopId: Long, ids: List<Long>): List<Long?>

    /** The desk's records still in use (USING, DINING or TO_BE_CLEANED), oldest first. */
    @Query("SELECT * FROM desk_record WHERE deskId=:deskId AND deptId=:shopId AND is_deleted=0 AND deskFlowStatus IN ('USING','DINING','TO_BE_CLEANED') ORDER BY id")
    fun getActiveRecordsByDeskId(deskId: Long, shopId: Long): List<DeskRecordEntity>

    /** The desk's newest record still in use, or null when the desk is free. */
    fun getActiveByDeskId(deskId: Long, shopId: Long): DeskRecordEntity? =
        getActiveRecordsByDeskId(deskId, shopId).lastOrNull()

    /** Every record of the shop still in use, oldest first. */
    @Query("SELECT * FROM desk_record WHERE deptId=:shopId AND is_deleted=0 AND deskFlowStatus IN ('USING','DINING','TO_BE_CLEANED') ORDER BY id")
    fun getActiveRecords(shopId: Long): List<DeskRecordEntity>

    fun getActiveRecords(token: ShopDataScopeToken): List<DeskRecordEntity> = getActiveRecords(token.shopId)

    /**
     * The record is only overwritten when a live row of the current shop has its id; a missing or
     * soft-deleted row is left alone without an error.
     */
    @Transaction
    fun update(entity: DeskRecordEntity) {
        val id = requireNotNull(entity.id)
        val shopId = ShopDataScope.requireCurrentShopId()
        require(entity.deptId == shopId)
        getById(id, shopId) ?: return
        updateRows(listOf(entity))
    }

    @Transaction
    fun saveOrderContext(entity: DeskRecordEntity) {
        val shopId = ShopDataScope.requireCurrentShopId()
        require(entity.deptId == shopId)
        val existing = getIncludingDeleted(requireNotNull(entity.id), shopId)
        if (entity.deskId == null && existing?.deskId == null) {
            // 已关闭的无桌容器不被未带关闭时间的数据覆盖
            if (!existing?.closeTime.isNullOrBlank() && entity.closeTime.isNullOrBlank()) {
                CoreLogger.w("OrderRecordProjection", "保留无桌容器关闭事实 shopId=$shopId existing=$existing incoming=$entity")
                return
            }
            if (existing == null) {
                check(insertRows(listOf(entity)).single() != -1L) { "无桌容器主键属于其它店铺" }
            } else if (existing != entity && !existing.isDeleted) {
                // The write happens only when the stored row is live and differs from the incoming
                // one, so repeating the same data causes no update.
                updateRows(listOf(entity))
            }
            return
        }

        // A record with a desk is only inserted when it is absent and is never updated here.
        // Clearing deskFlowStatus keeps the new row out of the in-use queries, whose IN list does
        // not match null.
        if (existing == null) {
            check(insertRows(listOf(entity.copy(status = null, deskFlowStatus = null))).single() != -1L) { "开桌历史主键属于其它店铺" }
        }
    }

}
