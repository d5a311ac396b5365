/*
 * Runs one of 27 database actions on goods reference data behind a single two-argument function,
 * choosing the action by the fixed classId; two further branches log a desk view failure and
 * rethrow an exception. Each of nine tables (units, categories, labels, packages, specifications,
 * practices, practice categories, ingredients, ingredient categories) gets three branches: read
 * every row for a shop id, delete one entity, and write a list. Every database branch takes the
 * CoreRoomDatabase as first, fetches the table's DAO and casts it to its implementation class so
 * it can reach that class's database and deletion adapter. Nothing is kept between calls except
 * classId.
 */
package com.selvero.xyxpos.core.data.goods

import androidx.room.RoomDatabase
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientCategoryDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.GoodsLabelDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.GoodsCategoryDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.GoodsUnitDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.GoodsPackageDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeCategoryDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.GoodsSpecificationDao_Impl
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.order.Toaster

/**
 * 商品基础资料的数据库操作，按 [classId] 选择要执行的查询、删除或批量写入。
 */
class GoodsDaoAction(@JvmField val classId: Int) : Function2<Any?, Any?, Any?> {

    /**
     * For database branches, first must be a CoreRoomDatabase and second the shop id, entity or
     * list that branch casts it to; a mismatch throws ClassCastException, and a null second fails
     * the cast as well. Read branches return the DAO's getAll result; every other branch returns
     * Unit. For example, classId 4 with (database, listOf(a, b)) writes both practice categories
     * and returns Unit.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(first: Any?, second: Any?): Any? = when (classId) {
        // The numbering is not grouped by table: units are deleted here, written by 15 and read by
        // 24.
        0 -> {
            val database = first as CoreRoomDatabase
            val entity = second as GoodsUnitEntity
            val builder = database.goodsUnitDao() as GoodsUnitDao_Impl
            val db: RoomDatabase = builder.__db
            // Room's guard for blocking database calls, checked before the manual transaction is
            // opened.
            db.assertNotSuspendingTransaction()
            // begin, mark successful, then end in finally: if handle throws,
            // setTransactionSuccessful is skipped and endTransaction rolls the delete back instead
            // of committing it.
            db.beginTransaction()
            try {
                // The deletion adapter deletes the row that matches the entity's primary key, so
                // an entity with no matching row changes nothing and raises no error.
                builder.__deletionAdapterOfGoodsUnitEntity.handle(entity)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            Unit
        }
        // This branch takes no database: first is a ShopDataScopeToken and second the failure,
        // which is logged with the token in the message and is not rethrown, so the caller gets
        // Unit.
        1 -> {
            val token = first as ShopDataScopeToken
            val failure = second as Exception
            Toaster.logSyncFailure("DeskViewPublication", "桌台视图恢复失败，保留原责任 token=$token", null, failure)
            Unit
        }
        // The list from getAll is returned as this branch's result, so the caller must cast the
        // Any? back to its element type.
        2 -> {
            val database = first as CoreRoomDatabase
            val shopId = second as Long
            (database.goodsPracticeCategoryDao() as GoodsPracticeCategoryDao_Impl).getAll(shopId)
        }
        3 -> {
            val database = first as CoreRoomDatabase
            val entity = second as GoodsPracticeCategoryEntity
            val impl = database.goodsPracticeCategoryDao() as GoodsPracticeCategoryDao_Impl
            val db: RoomDatabase = impl.__db
            db.assertNotSuspendingTransaction()
            db.beginTransaction()
            try {
                impl.__deletionAdapterOfGoodsPracticeCategoryEntity.handle(entity)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            Unit
        }
        // The whole list goes to the DAO's insertAll in one call; how conflicts and an empty list
        // are handled is decided by that DAO method.
        4 -> {
            val database = first as CoreRoomDatabase
            val items = second as List<GoodsPracticeCategoryEntity>
            (database.goodsPracticeCategoryDao() as GoodsPracticeCategoryDao_Impl).insertAll(items)
            Unit
        }
        5 -> {
            val database = first as CoreRoomDatabase
            val shopId = second as Long
            (database.goodsIngredientCategoryDao() as GoodsIngredientCategoryDao_Impl).getAll(shopId)
        }
        6 -> {
            val database = first as CoreRoomDatabase
            val entity = second as GoodsIngredientCategoryEntity
            val impl = database.goodsIngredientCategoryDao() as GoodsIngredientCategoryDao_Impl
            val db: RoomDatabase = impl.__db
            db.assertNotSuspendingTransaction()
            db.beginTransaction()
            try {
                impl.__deletionAdapterOfGoodsIngredientCategoryEntity.handle(entity)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            Unit
        }
        7 -> {
            val database = first as CoreRoomDatabase
            val items = second as List<GoodsIngredientCategoryEntity>
            (database.goodsIngredientCategoryDao() as GoodsIngredientCategoryDao_Impl).insertAll(items)
            Unit
        }
        8 -> {
            val database = first as CoreRoomDatabase
            val shopId = second as Long
            (database.goodsPackageDao() as GoodsPackageDao_Impl).getAll(shopId)
        }
        // Unlike the other delete branches, this one calls the DAO's own delete method rather than
        // opening a transaction and using the deletion adapter directly.
        9 -> {
            val database = first as CoreRoomDatabase
            val entity = second as GoodsPackageEntity
            (database.goodsPackageDao() as GoodsPackageDao_Impl).delete(entity)
            Unit
        }
        10 -> {
            val database = first as CoreRoomDatabase
            val items = second as List<GoodsPackageEntity>
            (database.goodsPackageDao() as GoodsPackageDao_Impl).insertAll(items)
            Unit
        }
        11 -> {
            val database = first as CoreRoomDatabase
            val shopId = second as Long
            (database.goodsSpecificationDao() as GoodsSpecificationDao_Impl).getAll(shopId)
        }
        // Categories are read here, deleted by 19 and written by 23.
        12 -> {
            val database = first as CoreRoomDatabase
            val shopId = second as Long
            (database.goodsCategoryDao() as GoodsCategoryDao_Impl).getAll(shopId)
        }
        13 -> {
            val database = first as CoreRoomDatabase
            val entity = second as GoodsSpecificationEntity
            val impl = database.goodsSpecificationDao() as GoodsSpecificationDao_Impl
            val db: RoomDatabase = impl.__db
            db.assertNotSuspendingTransaction()
            db.beginTransaction()
            try {
                impl.__deletionAdapterOfGoodsSpecificationEntity.handle(entity)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            Unit
        }
        14 -> {
            val database = first as CoreRoomDatabase
            val items = second as List<GoodsSpecificationEntity>
            (database.goodsSpecificationDao() as GoodsSpecificationDao_Impl).insertAll(items)
            Unit
        }
        // Completes the unit set with 0 (delete) and 24 (read).
        15 -> {
            val database = first as CoreRoomDatabase
            val items = second as List<GoodsUnitEntity>
            (database.goodsUnitDao() as GoodsUnitDao_Impl).insertAll(items)
            Unit
        }
        16 -> {
            val database = first as CoreRoomDatabase
            val shopId = second as Long
            (database.goodsPracticeDao() as GoodsPracticeDao_Impl).getAll(shopId)
        }
        17 -> {
            val database = first as CoreRoomDatabase
            val entity = second as GoodsPracticeEntity
            val impl = database.goodsPracticeDao() as GoodsPracticeDao_Impl
            val db: RoomDatabase = impl.__db
            db.assertNotSuspendingTransaction()
            db.beginTransaction()
            try {
                impl.__deletionAdapterOfGoodsPracticeEntity.handle(entity)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            Unit
        }
        18 -> {
            val database = first as CoreRoomDatabase
            val items = second as List<GoodsPracticeEntity>
            (database.goodsPracticeDao() as GoodsPracticeDao_Impl).insertAll(items)
            Unit
        }
        // Same transaction sequence as branch 0: a failure inside handle leaves the category row
        // in place because endTransaction runs without the success mark.
        19 -> {
            val database = first as CoreRoomDatabase
            val entity = second as GoodsCategoryEntity
            val builder = database.goodsCategoryDao() as GoodsCategoryDao_Impl
            val db: RoomDatabase = builder.__db
            db.assertNotSuspendingTransaction()
            db.beginTransaction()
            try {
                builder.__deletionAdapterOfGoodsCategoryEntity.handle(entity)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            Unit
        }
        // Ingredients use 20, 21 and 22 in read, delete and write order, the same order as
        // practices in 16 to 18.
        20 -> {
            val database = first as CoreRoomDatabase
            val shopId = second as Long
            (database.goodsIngredientDao() as GoodsIngredientDao_Impl).getAll(shopId)
        }
        21 -> {
            val database = first as CoreRoomDatabase
            val entity = second as GoodsIngredientEntity
            val impl = database.goodsIngredientDao() as GoodsIngredientDao_Impl
            val db: RoomDatabase = impl.__db
            db.assertNotSuspendingTransaction()
            db.beginTransaction()
            try {
                impl.__deletionAdapterOfGoodsIngredientEntity.handle(entity)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            Unit
        }
        22 -> {
            val database = first as CoreRoomDatabase
            val items = second as List<GoodsIngredientEntity>
            (database.goodsIngredientDao() as GoodsIngredientDao_Impl).insertAll(items)
            Unit
        }
        23 -> {
            val database = first as CoreRoomDatabase
            val items = second as List<GoodsCategoryEntity>
            (database.goodsCategoryDao() as GoodsCategoryDao_Impl).insertAll(items)
            Unit
        }
        24 -> {
            val database = first as CoreRoomDatabase
            val shopId = second as Long
            (database.goodsUnitDao() as GoodsUnitDao_Impl).getAll(shopId)
        }
        // Labels are the last table, in 25 to 27; any classId above 27 or below 0 falls through to
        // the rethrow branch.
        25 -> {
            val database = first as CoreRoomDatabase
            val shopId = second as Long
            (database.goodsLabelDao() as GoodsLabelDao_Impl).getAll(shopId)
        }
        26 -> {
            val database = first as CoreRoomDatabase
            val entity = second as GoodsLabelEntity
            val builder = database.goodsLabelDao() as GoodsLabelDao_Impl
            val db: RoomDatabase = builder.__db
            db.assertNotSuspendingTransaction()
            db.beginTransaction()
            try {
                builder.__deletionAdapterOfGoodsLabelEntity.handle(entity)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            Unit
        }
        27 -> {
            val database = first as CoreRoomDatabase
            val items = second as List<GoodsLabelEntity>
            (database.goodsLabelDao() as GoodsLabelDao_Impl).insertAll(items)
            Unit
        }
        // 同步失败时直接抛出原异常
        else -> {
            // first must be a String; any other value makes this cast throw ClassCastException,
            // which then escapes in place of second.
            first as String
            // second must be an Exception; it is thrown as is, so the caller sees the original
            // exception type and stack trace.
            throw second as Exception
        }
    }
}
