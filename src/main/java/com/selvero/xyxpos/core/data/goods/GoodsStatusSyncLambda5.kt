/*
 * Applies database work for goods data as a Callable, with the job picked by which public
 * constructor built it. The status path first asks Toaster whether the receipt was already
 * accepted for this token and snapshot version; if so, it returns null. Otherwise it loads the
 * target row by targetType, requires it to belong to the token's shop, and writes a copy with the
 * new status in a transaction. After the write it records the receipt through Toaster and returns
 * it. The inventory path checks the published binding of the token, then returns inventory rows
 * for the given goods and specification ids.
 */
package com.selvero.xyxpos.core.data.goods

import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import com.selvero.xyxpos.core.data.db.`TypeUtils$1`
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsSpecificationDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.GoodsInfoDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.GoodsPackageDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeDao_Impl
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.Callable

/**
 * first and second are untyped, and their meaning depends on classId: receipt and snapshot version
 * for 0, goods ids and specification ids for 1. The constructor is private, so only the two public
 * ones can pair a classId with its fields.
 */
class GoodsStatusSyncLambda5 private constructor(
    private val classId: Int,
    private val first: Any,
    private val token: ShopDataScopeToken,
    private val second: Any,
    private val database: CoreRoomDatabase
) : Callable<Any?>   {

    constructor(
            receipt: GoodsStatusChangedItem,
            token: ShopDataScopeToken,
            snapshotVersion: GoodsStatusSnapshotVersion,
            database: CoreRoomDatabase,
        ): this(0,receipt,token,snapshotVersion,database)

    /**
     * The parameters are reordered on the way in: goodsIds goes into first and
     * standardSpecificationIds into second, matching the casts in call.
     */
    constructor(
            token: ShopDataScopeToken,
            database: CoreRoomDatabase,
            goodsIds: List<*>,
            standardSpecificationIds: List<*>,
        ): this(1, goodsIds, token, standardSpecificationIds, database)

    /**
     * The List casts are unchecked, so element types are not verified at this point.
     */
    @Suppress("UNCHECKED_CAST")
    override fun call(): Any? {
        return when(this.classId){
            0->{
                val receipt = first as GoodsStatusChangedItem
                val snapshotVersion = second as GoodsStatusSnapshotVersion
                // This check comes before any write, so a receipt already accepted for this
                // version causes no update and is not recorded twice.
                val isProcessed = Toaster.isAlreadyAccepted(
                    receipt,
                    token,
                    snapshotVersion
                )
                val status = receipt.enabled
                val targetId = receipt.targetId
                // Lookups filter by ShopDataScope.requireCurrentShopId(), while the ownership
                // checks compare against the token's shopId. A row is updated only when it
                // satisfies both.
                val currentShopId = token.shopId
                // An item already accepted for this snapshot version is skipped and yields null
                if (isProcessed) {
                    null
                } else {
                    when (receipt.targetType) {
                        GoodsStatusTargetType.GOODS_INFO -> {
                            val entity = database.goodsInfoDao().getById(targetId, ShopDataScope.requireCurrentShopId())
                            // A missing row throws IllegalStateException, and a shop mismatch
                            // throws IllegalArgumentException through require(false). Either one
                            // propagates out of call before Toaster.record, so the receipt stays
                            // unrecorded.
                            if (entity == null) {
                                error("GOODS_STATUS_TARGET_MISSING")
                            }
                            if (entity.deptId != currentShopId) {
                                require(false) { "GOODS_STATUS_SHOP_MISMATCH" }
                            }
                            // The write goes straight to the DAO implementation's update adapter
                            // inside an explicit transaction. assertNotSuspendingTransaction is
                            // Room's guard against doing this blocking write inside a coroutine
                            // transaction.
                            val infoDao = database.goodsInfoDao() as GoodsInfoDao_Impl
                            // copy keeps every other column and replaces only status with
                            // receipt.enabled.
                            val updated = entity.copy(status = status)
                            val infoDb = infoDao.__db
                            infoDb.assertNotSuspendingTransaction()
                            infoDb.beginTransaction()
                            // endTransaction runs in finally, so the transaction always closes. If
                            // handle throws, setTransactionSuccessful is skipped and Room rolls
                            // the write back.
                            try {
                                infoDao.__updateAdapterOfGoodsInfoEntity.handle(updated)
                                infoDb.setTransactionSuccessful()
                            } finally {
                                infoDb.endTransaction()
                            }
                        }
                        // The package, specification and ingredient branches repeat the GOODS_INFO
                        // steps against their own DAO and update adapter.
                        GoodsStatusTargetType.GOODS_PACKAGE -> {
                            val entity =
                                database.goodsPackageDao().getById(targetId, ShopDataScope.requireCurrentShopId())
                            if (entity == null) {
                                error("GOODS_STATUS_TARGET_MISSING")
                            }
                            if (entity.deptId != currentShopId) {
                                require(false) { "GOODS_STATUS_SHOP_MISMATCH" }
                            }
                            val packageDao = database.goodsPackageDao() as GoodsPackageDao_Impl
                            val updated = entity.copy(status = status)
                            val packageDb = packageDao.__db
                            packageDb.assertNotSuspendingTransaction()
                            packageDb.beginTransaction()
                            try {
                                packageDao.__updateAdapterOfGoodsPackageEntity.handle(updated)
                                packageDb.setTransactionSuccessful()
                            } finally {
                                packageDb.endTransaction()
                            }
                        }
                        GoodsStatusTargetType.ASS_GOODS_SPECIFICATION -> {
                            val entity =
                                database.assGoodsSpecificationDao().getById(targetId, ShopDataScope.requireCurrentShopId())
                            if (entity == null) {
                                error("GOODS_STATUS_TARGET_MISSING")
                            }
                            if (entity.deptId != currentShopId) {
                                require(false) { "GOODS_STATUS_SHOP_MISMATCH" }
                            }
                            val specificationDao = database.assGoodsSpecificationDao() as AssGoodsSpecificationDao_Impl
                            val updated = entity.copy(status = status)
                            val specificationDb = specificationDao.__db
                            specificationDb.assertNotSuspendingTransaction()
                            specificationDb.beginTransaction()
                            try {
                                specificationDao.__updateAdapterOfAssGoodsSpecificationEntity.handle(updated)
                                specificationDb.setTransactionSuccessful()
                            } finally {
                                specificationDb.endTransaction()
                            }
                        }
                        GoodsStatusTargetType.GOODS_INGREDIENT -> {
                            val entity =
                                database.goodsIngredientDao().getById(targetId, ShopDataScope.requireCurrentShopId())
                            if (entity == null) {
                                error("GOODS_STATUS_TARGET_MISSING")
                            }
                            if (entity.deptId != currentShopId) {
                                require(false) { "GOODS_STATUS_SHOP_MISMATCH" }
                            }
                            val ingredientDao = database.goodsIngredientDao() as GoodsIngredientDao_Impl
                            val updated = entity.copy(status = status)
                            val ingredientDb = ingredientDao.__db
                            ingredientDb.assertNotSuspendingTransaction()
                            ingredientDb.beginTransaction()
                            try {
                                ingredientDao.__updateAdapterOfGoodsIngredientEntity.handle(updated)
                                ingredientDb.setTransactionSuccessful()
                            } finally {
                                ingredientDb.endTransaction()
                            }
                        }
                        // Unlike the other targets, the practice row is fetched with an inline
                        // query rather than getById. It is then checked and updated the same way.
                        GoodsStatusTargetType.GOODS_PRACTICE -> {
                            val practiceDao = database.goodsPracticeDao() as GoodsPracticeDao_Impl
                            val requireCurrentShopId = ShopDataScope.requireCurrentShopId()
                            val query = RoomSQLiteQuery.acquire(
                                "SELECT * FROM goods_practice WHERE id = ? AND dept_id = ? LIMIT 1",
                                2
                            )
                            // Bind positions are 1-based: position 1 is targetId and position 2 is
                            // the current shop id.
                            query.bindLong(1, targetId)
                            query.bindLong(2, requireCurrentShopId)
                            val practiceDb = practiceDao.__db
                            practiceDb.assertNotSuspendingTransaction()
                            val cursor = practiceDb.query(query, null)
                            val entity = try {
                                // getColumnIndexOrThrow fails if the result lacks a column the
                                // entity needs. The cursor is still closed, because this runs
                                // inside the try.
                                val idIndex = getColumnIndexOrThrow(cursor, "id")
                                val nameIndex = getColumnIndexOrThrow(cursor, "name")
                                val categoryIdIndex = getColumnIndexOrThrow(cursor, "category_id")
                                val categoryNameIndex = getColumnIndexOrThrow(cursor, "category_name")
                                val priceTypeIndex = getColumnIndexOrThrow(cursor, "price_type")
                                val priceIndex = getColumnIndexOrThrow(cursor, "price")
                                val statusIndex = getColumnIndexOrThrow(cursor, "status")
                                val deptIdIndex = getColumnIndexOrThrow(cursor, "dept_id")
                                val createByIndex = getColumnIndexOrThrow(cursor, "create_by")
                                val createTimeIndex = getColumnIndexOrThrow(cursor, "create_time")
                                val updateByIndex = getColumnIndexOrThrow(cursor, "update_by")
                                val updateTimeIndex = getColumnIndexOrThrow(cursor, "update_time")
                                // Only the first row is read, since the query has LIMIT 1. With no
                                // row the entity is null and the missing-target error follows.
                                if (cursor.moveToFirst()) {
                                    GoodsPracticeEntity(
                                        cursor.getLong(idIndex),
                                        cursor.getString(nameIndex),
                                        cursor.getLong(categoryIdIndex),
                                        if (cursor.isNull(categoryNameIndex)) null else cursor.getString(categoryNameIndex),
                                        cursor.getString(priceTypeIndex),
                                        `TypeUtils$1`.toBigDecimal(
                                            if (cursor.isNull(priceIndex)) null else cursor.getString(priceIndex)
                                        ),
                                        if (cursor.isNull(statusIndex)) null else cursor.getInt(statusIndex) != 0,
                                        if (cursor.isNull(deptIdIndex)) null else cursor.getLong(deptIdIndex),
                                        if (cursor.isNull(createByIndex)) null else cursor.getString(createByIndex),
                                        if (cursor.isNull(createTimeIndex)) null else cursor.getString(createTimeIndex),
                                        if (cursor.isNull(updateByIndex)) null else cursor.getString(updateByIndex),
                                        if (cursor.isNull(updateTimeIndex)) null else cursor.getString(updateTimeIndex)
                                    )
                                } else {
                                    null
                                }
                            } finally {
                                // Closing the cursor and releasing the pooled RoomSQLiteQuery
                                // happen in finally, so both occur even when mapping throws.
                                cursor.close()
                                query.release()
                            }
                            if (entity == null) {
                                error("GOODS_STATUS_TARGET_MISSING")
                            }
                            // deptId is nullable, so a row with a null dept id never equals the
                            // shop id and fails as a shop mismatch.
                            if (entity.deptId != currentShopId) {
                                require(false) { "GOODS_STATUS_SHOP_MISMATCH" }
                            }
                            val updatePracticeDao = database.goodsPracticeDao() as GoodsPracticeDao_Impl
                            val updated = entity.copy(status = status)
                            val updateDb = updatePracticeDao.__db
                            updateDb.assertNotSuspendingTransaction()
                            updateDb.beginTransaction()
                            try {
                                updatePracticeDao.__updateAdapterOfGoodsPracticeEntity.handle(updated)
                                updateDb.setTransactionSuccessful()
                            } finally {
                                updateDb.endTransaction()
                            }
                        }
                    }
                    // Recording happens only after the update succeeded. The receipt is returned
                    // so callers can tell an applied change apart from the null of an
                    // already-accepted one.
                    Toaster.record(receipt, token, snapshotVersion)
                    receipt
                }
            }
            else->{
                val goodsIds = first as List<Long>
                val standardSpecificationIds = second as List<Long>
                // The token's published binding is required before any inventory is read. The
                // query result, scoped to token.shopId, is returned as the call result.
                ShopDataScope.requirePublishedBinding(token)
                database.goodsInventoryDao().getByTargets(
                    token.shopId,
                    goodsIds,
                    standardSpecificationIds
                )
            }
        }
    }
}
