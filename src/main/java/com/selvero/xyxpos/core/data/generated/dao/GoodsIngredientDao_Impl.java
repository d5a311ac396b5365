/*
 * Reads and writes rows of the goods_ingredient table through Room, one shop at a time, because
 * every query and delete is filtered by dept_id. Reads take a pooled RoomSQLiteQuery, walk a
 * Cursor and build one GoodsIngredientEntity per row, then release both in finally. Writes run
 * inside a database transaction that commits only when the statement finishes without throwing.
 * getByIds and upsertAll issue no SQL of their own: they reuse getAll and insertAll, so any change
 * to those two carries over to them.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreEntityInsertAdapter;
import com.selvero.xyxpos.core.data.db.TransitionStateStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class GoodsIngredientDao_Impl implements GoodsIngredientDao {

    /**
     * Shared database. Every method first calls its assertNotSuspendingTransaction, then queries
     * it, compiles a statement on it or opens a transaction on it.
     */
    public final CoreRoomDatabase_Impl __db;

    /**
     * Adapter that insertAll hands the whole list to. It is built once in the constructor with
     * this DAO and the database.
     */
    public final CoreEntityInsertAdapter __insertionAdapterOfGoodsIngredientEntity;

    public final EntityStatementAdapter __deletionAdapterOfGoodsIngredientEntity;

    public final GoodsUnitDao_Impl$2 __updateAdapterOfGoodsIngredientEntity;

    /**
     * Holder for the text-to-BigDecimal conversion. The read methods call the static toBigDecimal
     * on TypeUtils$1 directly rather than going through this field.
     */
    public final TypeUtils$1 __coreBigDecimalConverters = TypeUtils$1.INSTANCE;

    /**
     * Builds each statement adapter once against the given database, so later calls reuse the same
     * adapter objects instead of creating new ones per call.
     */
    public GoodsIngredientDao_Impl(CoreRoomDatabase_Impl database) {
        this.__db = database;
        this.__insertionAdapterOfGoodsIngredientEntity = new CoreEntityInsertAdapter(this, database, 16);
        this.__deletionAdapterOfGoodsIngredientEntity = new EntityStatementAdapter(database, 29);
        this.__updateAdapterOfGoodsIngredientEntity = new GoodsUnitDao_Impl$2(this, database, 1);
        new TransitionStateStatement(database, 15);
    }

    @Override // com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao
    public final ArrayList getAll(long deptId) {
        // Takes a query with one bind slot from Room's shared pool. It must be handed back with
        // release, which the finally block does after the cursor is closed.
        RoomSQLiteQuery sqliteQuery = RoomSQLiteQuery.acquire("SELECT * FROM goods_ingredient WHERE dept_id = ?", 1);
        sqliteQuery.bindLong(1, deptId);
        CoreRoomDatabase_Impl database = this.__db;
        // Room's guard against running this blocking query inside a suspending transaction. It is
        // checked before the query is issued.
        database.assertNotSuspendingTransaction();
        Cursor cursor = database.query(sqliteQuery, null);
        try {
            // Column positions are looked up by name once, before the loop. If any of these 18
            // columns is missing, getColumnIndexOrThrow throws IllegalArgumentException, so the
            // read fails here and not partway through the rows.
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursor, "category_id");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursor, "category_name");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(cursor, "price");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(cursor, "cost_price");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(cursor, "remark");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(cursor, "stall_id");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(cursor, "temp_price_change");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(cursor, "manual_discount");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(cursor, "image");
            int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(cursor, "dept_id");
            int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(cursor, "stock_strategy");
            int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(cursor, "create_by");
            int columnIndexOrThrow16 = CursorUtil.getColumnIndexOrThrow(cursor, "create_time");
            int columnIndexOrThrow17 = CursorUtil.getColumnIndexOrThrow(cursor, "update_by");
            int columnIndexOrThrow18 = CursorUtil.getColumnIndexOrThrow(cursor, "update_time");
            // The list is presized to the cursor's row count. With no rows for deptId the method
            // returns an empty list, never null.
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                long id = cursor.getLong(columnIndexOrThrow);
                // Each nullable column is tested with isNull before it is read, so SQL NULL maps
                // to Java null for text columns and for the boxed Long and Boolean columns alike.
                String name = cursor.isNull(columnIndexOrThrow2) ? null : cursor.getString(columnIndexOrThrow2);
                // id and category_id are read as primitive longs with no null check, unlike
                // stall_id and dept_id, which become null Longs when the column is NULL.
                long categoryId = cursor.getLong(columnIndexOrThrow3);
                String categoryName = cursor.isNull(columnIndexOrThrow4) ? null : cursor.getString(columnIndexOrThrow4);
                String priceText = cursor.isNull(columnIndexOrThrow5) ? null : cursor.getString(columnIndexOrThrow5);
                // Money columns are read as text and passed to the converter even when the column
                // is NULL, so how a null price is handled is decided by toBigDecimal.
                BigDecimal price = TypeUtils$1.toBigDecimal(priceText);
                BigDecimal costPrice = TypeUtils$1.toBigDecimal(cursor.isNull(columnIndexOrThrow6) ? null : cursor.getString(columnIndexOrThrow6));
                String remark = cursor.isNull(columnIndexOrThrow7) ? null : cursor.getString(columnIndexOrThrow7);
                Long stallId = cursor.isNull(columnIndexOrThrow8) ? null : Long.valueOf(cursor.getLong(columnIndexOrThrow8));
                // Flags are stored as integers and any nonzero value counts as true: 1 and 2 both
                // give TRUE, 0 gives FALSE and NULL gives null.
                Boolean tempPriceChange = cursor.isNull(columnIndexOrThrow9) ? null : Boolean.valueOf(cursor.getInt(columnIndexOrThrow9) != 0);
                Boolean manualDiscount = cursor.isNull(columnIndexOrThrow10) ? null : Boolean.valueOf(cursor.getInt(columnIndexOrThrow10) != 0);
                Boolean status = cursor.isNull(columnIndexOrThrow11) ? null : Boolean.valueOf(cursor.getInt(columnIndexOrThrow11) != 0);
                String image = cursor.isNull(columnIndexOrThrow12) ? null : cursor.getString(columnIndexOrThrow12);
                Long rowDeptId = cursor.isNull(columnIndexOrThrow13) ? null : Long.valueOf(cursor.getLong(columnIndexOrThrow13));
                String stockStrategy = cursor.isNull(columnIndexOrThrow14) ? null : cursor.getString(columnIndexOrThrow14);
                String createBy = cursor.isNull(columnIndexOrThrow15) ? null : cursor.getString(columnIndexOrThrow15);
                String createTime = cursor.isNull(columnIndexOrThrow16) ? null : cursor.getString(columnIndexOrThrow16);
                String updateBy = cursor.isNull(columnIndexOrThrow17) ? null : cursor.getString(columnIndexOrThrow17);
                // update_time is read inline as the last argument. The argument order must match
                // the GoodsIngredientEntity constructor, which takes the 18 columns in the order
                // they were looked up above.
                arrayList.add(new GoodsIngredientEntity(id, name, categoryId, categoryName, price, costPrice, remark, stallId, tempPriceChange, manualDiscount, status, image, rowDeptId, stockStrategy, createBy, createTime, updateBy, cursor.isNull(columnIndexOrThrow18) ? null : cursor.getString(columnIndexOrThrow18)));
            }
            return arrayList;
        } finally {
            // The cursor is closed before the query is released, so the pooled query goes back
            // only after no read can still use it. Both steps run even if a read or the entity
            // constructor throws.
            cursor.close();
            sqliteQuery.release();
        }
    }

    @Override // com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao
    public final GoodsIngredientEntity getById(long id, long deptId) {
        // LIMIT 1 with both id and dept_id bound, so an id that exists only under another shop
        // yields no row.
        RoomSQLiteQuery sqliteQuery = RoomSQLiteQuery.acquire("SELECT * FROM goods_ingredient WHERE id = ? AND dept_id = ? LIMIT 1", 2);
        sqliteQuery.bindLong(1, id);
        sqliteQuery.bindLong(2, deptId);
        CoreRoomDatabase_Impl database = this.__db;
        database.assertNotSuspendingTransaction();
        Cursor cursor = database.query(sqliteQuery, null);
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursor, "category_id");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursor, "category_name");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(cursor, "price");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(cursor, "cost_price");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(cursor, "remark");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(cursor, "stall_id");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(cursor, "temp_price_change");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(cursor, "manual_discount");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(cursor, "image");
            int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(cursor, "dept_id");
            int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(cursor, "stock_strategy");
            int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(cursor, "create_by");
            int columnIndexOrThrow16 = CursorUtil.getColumnIndexOrThrow(cursor, "create_time");
            int columnIndexOrThrow17 = CursorUtil.getColumnIndexOrThrow(cursor, "update_by");
            int columnIndexOrThrow18 = CursorUtil.getColumnIndexOrThrow(cursor, "update_time");
            GoodsIngredientEntity goodsIngredientEntity = null;
            // status is declared before the row check. It stays null both when there is no row and
            // when the status column is NULL.
            Boolean status = null;
            // moveToFirst is false on an empty result, which leaves goodsIngredientEntity null, so
            // callers get null rather than an exception for an unknown id.
            if (cursor.moveToFirst()) {
                long rowId = cursor.getLong(columnIndexOrThrow);
                String name = cursor.isNull(columnIndexOrThrow2) ? null : cursor.getString(columnIndexOrThrow2);
                long categoryId = cursor.getLong(columnIndexOrThrow3);
                String categoryName = cursor.isNull(columnIndexOrThrow4) ? null : cursor.getString(columnIndexOrThrow4);
                String priceText = cursor.isNull(columnIndexOrThrow5) ? null : cursor.getString(columnIndexOrThrow5);
                BigDecimal price = TypeUtils$1.toBigDecimal(priceText);
                BigDecimal costPrice = TypeUtils$1.toBigDecimal(cursor.isNull(columnIndexOrThrow6) ? null : cursor.getString(columnIndexOrThrow6));
                String remark = cursor.isNull(columnIndexOrThrow7) ? null : cursor.getString(columnIndexOrThrow7);
                Long stallId = cursor.isNull(columnIndexOrThrow8) ? null : Long.valueOf(cursor.getLong(columnIndexOrThrow8));
                Boolean tempPriceChange = cursor.isNull(columnIndexOrThrow9) ? null : Boolean.valueOf(cursor.getInt(columnIndexOrThrow9) != 0);
                Boolean manualDiscount = cursor.isNull(columnIndexOrThrow10) ? null : Boolean.valueOf(cursor.getInt(columnIndexOrThrow10) != 0);
                if (!cursor.isNull(columnIndexOrThrow11)) {
                    status = Boolean.valueOf(cursor.getInt(columnIndexOrThrow11) != 0);
                }
                // Same column-to-argument order as in getAll, with the last seven values read
                // inline.
                goodsIngredientEntity = new GoodsIngredientEntity(rowId, name, categoryId, categoryName, price, costPrice, remark, stallId, tempPriceChange, manualDiscount, status, cursor.isNull(columnIndexOrThrow12) ? null : cursor.getString(columnIndexOrThrow12), cursor.isNull(columnIndexOrThrow13) ? null : Long.valueOf(cursor.getLong(columnIndexOrThrow13)), cursor.isNull(columnIndexOrThrow14) ? null : cursor.getString(columnIndexOrThrow14), cursor.isNull(columnIndexOrThrow15) ? null : cursor.getString(columnIndexOrThrow15), cursor.isNull(columnIndexOrThrow16) ? null : cursor.getString(columnIndexOrThrow16), cursor.isNull(columnIndexOrThrow17) ? null : cursor.getString(columnIndexOrThrow17), cursor.isNull(columnIndexOrThrow18) ? null : cursor.getString(columnIndexOrThrow18));
            }
            return goodsIngredientEntity;
        } finally {
            cursor.close();
            sqliteQuery.release();
        }
    }

    @Override // com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao
    public final void insertAll(List<GoodsIngredientEntity> list) {
        CoreRoomDatabase_Impl database = this.__db;
        database.assertNotSuspendingTransaction();
        // All rows go in under one transaction. If the adapter throws partway,
        // setTransactionSuccessful is skipped and endTransaction rolls back, so none of the list
        // is kept.
        database.beginTransaction();
        try {
            this.__insertionAdapterOfGoodsIngredientEntity.insert(list);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** The shop's ingredients whose id is listed, in getAll's order. */
    @Override // com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao
    public final List<GoodsIngredientEntity> getByIds(long deptId, List<Long> ids) {
        // A HashSet makes each membership check constant time and collapses repeated ids. For
        // example, ids [3, 3, 9] against shop rows 1, 3 and 5 give one entity, id 3. A null ids
        // list throws NullPointerException here.
        final java.util.Set<Long> wanted = new java.util.HashSet<Long>(ids);
        final ArrayList<GoodsIngredientEntity> result = new ArrayList<GoodsIngredientEntity>();
        // Loads every ingredient of the shop and filters in memory, so the cost grows with the
        // shop's row count, not with ids.size(). An empty ids list still reads the whole table for
        // deptId and returns an empty list.
        for (Object row : getAll(deptId)) {
            final GoodsIngredientEntity entity = (GoodsIngredientEntity) row;
            if (wanted.contains(entity.getId())) {
                result.add(entity);
            }
        }
        return result;
    }

    /** The insertion adapter replaces a row with the same id, so this is insertAll. */
    @Override // com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao
    public final void upsertAll(List<GoodsIngredientEntity> rows) {
        insertAll(rows);
    }

    @Override // com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao
    public final int deleteAllForShop(long deptId) {
        final CoreRoomDatabase_Impl database = this.__db;
        database.assertNotSuspendingTransaction();
        // The statement is compiled and bound before the transaction starts; only its execution
        // runs inside the transaction.
        final androidx.sqlite.db.SupportSQLiteStatement statement =
                database.compileStatement("DELETE FROM goods_ingredient WHERE dept_id = ?");
        statement.bindLong(1, deptId);
        database.beginTransaction();
        try {
            // executeUpdateDelete returns the number of rows removed. A shop with 4 ingredient
            // rows gives 4, and one with none gives 0.
            final int _result = statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        return _result;
        } finally {
            database.endTransaction();
            // close declares IOException, which is caught and dropped. This way a failed close
            // cannot replace the returned count or an exception thrown by the delete, and
            // endTransaction has already run.
            try {
                statement.close();
            } catch (java.io.IOException ignored) {
            }
        }
    }
}
