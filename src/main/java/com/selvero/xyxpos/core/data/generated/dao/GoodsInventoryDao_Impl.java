/*
 * Reads and writes rows of the goods_inventory table through Room, each query scoped to one shop's
 * dept_id. Each read acquires a pooled RoomSQLiteQuery, binds its placeholders by position, runs
 * it on the shared __db and turns every cursor row into a GoodsInventoryEntity, with text decimal
 * columns going through TypeUtils$1.toBigDecimal. The cursor is closed and the query released in a
 * finally block. Writes run inside a transaction on the same database through adapters built once
 * in the constructor. Every method first calls assertNotSuspendingTransaction and runs
 * synchronously on the calling thread.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.StringUtil;
import androidx.room.util.CursorUtil;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreEntityInsertAdapter;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no mutable state of its own: the three final fields are set once in the constructor and
 * shared by every method.
 */
public final class GoodsInventoryDao_Impl implements GoodsInventoryDao {
    /**
     * Database that every query and transaction runs on; it is also handed to both adapters, so
     * their statements go to the same database.
     */
    public final CoreRoomDatabase_Impl __db;
    /**
     * Used only by insertAll, which wraps the adapter's insert call in a transaction.
     */
    public final CoreEntityInsertAdapter __insertionAdapterOfGoodsInventoryEntity;
    /**
     * Used only by update, which returns the result of its handle call unchanged.
     */
    public final GoodsUnitDao_Impl$2 __updateAdapterOfGoodsInventoryEntity;

    /**
     * Builds both adapters before any DAO method can run; the insertion and update adapters also
     * receive this instance.
     */
    public GoodsInventoryDao_Impl(CoreRoomDatabase_Impl coreRoomDatabase_Impl) {
        this.__db = coreRoomDatabase_Impl;
        this.__insertionAdapterOfGoodsInventoryEntity = new CoreEntityInsertAdapter(this, coreRoomDatabase_Impl, 17);
        new GoodsUnitDao_Impl$2(coreRoomDatabase_Impl, 2);
        this.__updateAdapterOfGoodsInventoryEntity = new GoodsUnitDao_Impl$2(this, coreRoomDatabase_Impl, 3);
    }

    /**
     * Returns every inventory row of shop j in no stated order, since the SQL has no ORDER BY; an
     * unknown shop gives an empty list, not null.
     */
    @Override // com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao
    public final ArrayList getAll(long j) {
        RoomSQLiteQuery roomSQLiteQueryAcquire = RoomSQLiteQuery.acquire("SELECT * FROM goods_inventory WHERE dept_id = ?", 1);
        roomSQLiteQueryAcquire.bindLong(1, j);
        CoreRoomDatabase_Impl coreRoomDatabase_Impl = this.__db;
        // Room's guard that fails fast when this blocking call is made while a suspending
        // transaction is active.
        coreRoomDatabase_Impl.assertNotSuspendingTransaction();
        Cursor cursorQuery = coreRoomDatabase_Impl.query(roomSQLiteQueryAcquire, null);
        try {
            // Indexes are resolved by name once, before the loop; getColumnIndexOrThrow throws if
            // the result lacks a column, so a schema mismatch surfaces here rather than as a wrong
            // value.
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursorQuery, "dept_id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "target_type");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "target_id");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "spec_id");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "is_spec");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "goods_name");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "spec_name");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "count");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "version");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "deduct_count");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "remain_today");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "inventory_mode");
            int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "daily_limit");
            int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "warning_enabled");
            int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "warning_percent");
            // Presized to the cursor's row count so the list does not grow during the loop.
            ArrayList arrayList = new ArrayList(cursorQuery.getCount());
            while (cursorQuery.moveToNext()) {
                long j2 = cursorQuery.getLong(columnIndexOrThrow);
                String string = cursorQuery.isNull(columnIndexOrThrow2) ? null : cursorQuery.getString(columnIndexOrThrow2);
                long j3 = cursorQuery.getLong(columnIndexOrThrow3);
                long j4 = cursorQuery.getLong(columnIndexOrThrow4);
                // is_spec is stored as an integer; any nonzero value reads as true.
                boolean z = cursorQuery.getInt(columnIndexOrThrow5) != 0;
                String string2 = cursorQuery.isNull(columnIndexOrThrow6) ? null : cursorQuery.getString(columnIndexOrThrow6);
                String string3 = cursorQuery.isNull(columnIndexOrThrow7) ? null : cursorQuery.getString(columnIndexOrThrow7);
                // count, deduct_count, remain_today and daily_limit are read as text, null when
                // the column is NULL, and then passed to TypeUtils$1.toBigDecimal.
                String string4 = cursorQuery.isNull(columnIndexOrThrow8) ? null : cursorQuery.getString(columnIndexOrThrow8);
                // Arguments follow the column order from dept_id through warning_percent; version
                // stays a nullable Integer, warning_enabled is nonzero-true like is_spec, and
                // warning_percent is read as a plain int.
                arrayList.add(new GoodsInventoryEntity(j2, string, j3, j4, z, string2, string3, TypeUtils$1.toBigDecimal(string4), cursorQuery.isNull(columnIndexOrThrow9) ? null : Integer.valueOf(cursorQuery.getInt(columnIndexOrThrow9)), TypeUtils$1.toBigDecimal(cursorQuery.isNull(columnIndexOrThrow10) ? null : cursorQuery.getString(columnIndexOrThrow10)), TypeUtils$1.toBigDecimal(cursorQuery.isNull(columnIndexOrThrow11) ? null : cursorQuery.getString(columnIndexOrThrow11)), cursorQuery.isNull(columnIndexOrThrow12) ? null : cursorQuery.getString(columnIndexOrThrow12), TypeUtils$1.toBigDecimal(cursorQuery.isNull(columnIndexOrThrow13) ? null : cursorQuery.getString(columnIndexOrThrow13)), cursorQuery.getInt(columnIndexOrThrow14) != 0, cursorQuery.getInt(columnIndexOrThrow15)));
            }
            return arrayList;
        } finally {
            // Runs on success and on any exception: the cursor is closed first, then the query
            // goes back to Room's pool, after which it must not be used again.
            cursorQuery.close();
            roomSQLiteQueryAcquire.release();
        }
    }

    /**
     * Finds at most one row by its full key, but the parameters are not in placeholder order: str
     * binds to target_type at 1, j to target_id, j2 to spec_id and j3 to dept_id. For example,
     * getBySpecId(12, 0, 7, "T") looks up target_id 12, spec_id 0 in shop 7.
     */
    @Override // com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao
    public final GoodsInventoryEntity getBySpecId(long j, long j2, long j3, String str) {
        RoomSQLiteQuery roomSQLiteQueryAcquire = RoomSQLiteQuery.acquire("SELECT * FROM goods_inventory WHERE target_type = ? AND target_id = ? AND spec_id = ? AND dept_id = ? LIMIT 1", 4);
        // A null str binds SQL NULL, and target_type = NULL is never true, so a null str always
        // makes this method return null.
        if (str == null) {
            roomSQLiteQueryAcquire.bindNull(1);
        } else {
            roomSQLiteQueryAcquire.bindString(1, str);
        }
        roomSQLiteQueryAcquire.bindLong(2, j);
        roomSQLiteQueryAcquire.bindLong(3, j2);
        roomSQLiteQueryAcquire.bindLong(4, j3);
        CoreRoomDatabase_Impl coreRoomDatabase_Impl = this.__db;
        coreRoomDatabase_Impl.assertNotSuspendingTransaction();
        // Stays null when the query returns no row, which is the not-found result.
        GoodsInventoryEntity goodsInventoryEntity = null;
        Cursor cursorQuery = coreRoomDatabase_Impl.query(roomSQLiteQueryAcquire, null);
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursorQuery, "dept_id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "target_type");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "target_id");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "spec_id");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "is_spec");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "goods_name");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "spec_name");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "count");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "version");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "deduct_count");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "remain_today");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "inventory_mode");
            int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "daily_limit");
            int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "warning_enabled");
            int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "warning_percent");
            // Only the first row is read; LIMIT 1 already caps the result at one.
            if (cursorQuery.moveToFirst()) {
                long j4 = cursorQuery.getLong(columnIndexOrThrow);
                String string = cursorQuery.isNull(columnIndexOrThrow2) ? null : cursorQuery.getString(columnIndexOrThrow2);
                long j5 = cursorQuery.getLong(columnIndexOrThrow3);
                long j6 = cursorQuery.getLong(columnIndexOrThrow4);
                boolean z = cursorQuery.getInt(columnIndexOrThrow5) != 0;
                String string2 = cursorQuery.isNull(columnIndexOrThrow6) ? null : cursorQuery.getString(columnIndexOrThrow6);
                String string3 = cursorQuery.isNull(columnIndexOrThrow7) ? null : cursorQuery.getString(columnIndexOrThrow7);
                String string4 = cursorQuery.isNull(columnIndexOrThrow8) ? null : cursorQuery.getString(columnIndexOrThrow8);
                goodsInventoryEntity = new GoodsInventoryEntity(j4, string, j5, j6, z, string2, string3, TypeUtils$1.toBigDecimal(string4), cursorQuery.isNull(columnIndexOrThrow9) ? null : Integer.valueOf(cursorQuery.getInt(columnIndexOrThrow9)), TypeUtils$1.toBigDecimal(cursorQuery.isNull(columnIndexOrThrow10) ? null : cursorQuery.getString(columnIndexOrThrow10)), TypeUtils$1.toBigDecimal(cursorQuery.isNull(columnIndexOrThrow11) ? null : cursorQuery.getString(columnIndexOrThrow11)), cursorQuery.isNull(columnIndexOrThrow12) ? null : cursorQuery.getString(columnIndexOrThrow12), TypeUtils$1.toBigDecimal(cursorQuery.isNull(columnIndexOrThrow13) ? null : cursorQuery.getString(columnIndexOrThrow13)), cursorQuery.getInt(columnIndexOrThrow14) != 0, cursorQuery.getInt(columnIndexOrThrow15));
            }
            return goodsInventoryEntity;
        } finally {
            cursorQuery.close();
            roomSQLiteQueryAcquire.release();
        }
    }

    /**
     * Returns the shop's rows whose target_type is in list and whose target_id is in list2. The
     * two filters apply independently, so any type in list paired with any id in list2 matches,
     * not only pairs at the same index.
     */
    @Override // com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao
    public final ArrayList getByTargets(long j, List list, List list2) {
        StringBuilder sbNewBuilder = new StringBuilder("SELECT * FROM goods_inventory WHERE target_type IN (");
        // One ? is appended per element, joined by commas. If list or list2 is empty, its IN ()
        // stays empty, which SQLite accepts and treats as matching nothing, so the result is
        // empty.
        int size = list.size();
        StringUtil.appendPlaceholders(sbNewBuilder, size);
        sbNewBuilder.append(") AND target_id IN (");
        int targetIdCount = list2.size();
        StringUtil.appendPlaceholders(sbNewBuilder, targetIdCount);
        sbNewBuilder.append(") AND dept_id = ");
        sbNewBuilder.append("?");
        String string = sbNewBuilder.toString();
        // Placeholder numbering: list takes 1..size, list2 starts at i = size + 1, and dept_id is
        // last at size2 = size + list2.size() + 1. With 2 types and 3 ids, the types are at 1-2,
        // the ids at 3-5 and dept_id at 6.
        int i = size + 1;
        int size2 = targetIdCount + i;
        RoomSQLiteQuery roomSQLiteQueryAcquire = RoomSQLiteQuery.acquire(string, size2);
        int i2 = 1;
        // The cast is unchecked, so a non-String element fails with ClassCastException only when
        // the loop reaches it.
        for (String str : (List<String>) list) {
            // Null elements bind SQL NULL, which IN never matches, so they add no rows.
            if (str == null) {
                roomSQLiteQueryAcquire.bindNull(i2);
            } else {
                roomSQLiteQueryAcquire.bindString(i2, str);
            }
            i2++;
        }
        for (Long l : (List<Long>) list2) {
            if (l == null) {
                roomSQLiteQueryAcquire.bindNull(i);
            } else {
                roomSQLiteQueryAcquire.bindLong(i, l.longValue());
            }
            i++;
        }
        // dept_id takes the final index, after every list element has been bound.
        roomSQLiteQueryAcquire.bindLong(size2, j);
        CoreRoomDatabase_Impl coreRoomDatabase_Impl = this.__db;
        coreRoomDatabase_Impl.assertNotSuspendingTransaction();
        Cursor cursorQuery = coreRoomDatabase_Impl.query(roomSQLiteQueryAcquire, null);
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursorQuery, "dept_id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "target_type");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "target_id");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "spec_id");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "is_spec");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "goods_name");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "spec_name");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "count");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "version");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "deduct_count");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "remain_today");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "inventory_mode");
            int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "daily_limit");
            int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "warning_enabled");
            int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "warning_percent");
            ArrayList arrayList = new ArrayList(cursorQuery.getCount());
            while (cursorQuery.moveToNext()) {
                long j2 = cursorQuery.getLong(columnIndexOrThrow);
                String string2 = cursorQuery.isNull(columnIndexOrThrow2) ? null : cursorQuery.getString(columnIndexOrThrow2);
                long j3 = cursorQuery.getLong(columnIndexOrThrow3);
                long j4 = cursorQuery.getLong(columnIndexOrThrow4);
                boolean z = cursorQuery.getInt(columnIndexOrThrow5) != 0;
                String string3 = cursorQuery.isNull(columnIndexOrThrow6) ? null : cursorQuery.getString(columnIndexOrThrow6);
                String string4 = cursorQuery.isNull(columnIndexOrThrow7) ? null : cursorQuery.getString(columnIndexOrThrow7);
                String string5 = cursorQuery.isNull(columnIndexOrThrow8) ? null : cursorQuery.getString(columnIndexOrThrow8);
                arrayList.add(new GoodsInventoryEntity(j2, string2, j3, j4, z, string3, string4, TypeUtils$1.toBigDecimal(string5), cursorQuery.isNull(columnIndexOrThrow9) ? null : Integer.valueOf(cursorQuery.getInt(columnIndexOrThrow9)), TypeUtils$1.toBigDecimal(cursorQuery.isNull(columnIndexOrThrow10) ? null : cursorQuery.getString(columnIndexOrThrow10)), TypeUtils$1.toBigDecimal(cursorQuery.isNull(columnIndexOrThrow11) ? null : cursorQuery.getString(columnIndexOrThrow11)), cursorQuery.isNull(columnIndexOrThrow12) ? null : cursorQuery.getString(columnIndexOrThrow12), TypeUtils$1.toBigDecimal(cursorQuery.isNull(columnIndexOrThrow13) ? null : cursorQuery.getString(columnIndexOrThrow13)), cursorQuery.getInt(columnIndexOrThrow14) != 0, cursorQuery.getInt(columnIndexOrThrow15)));
            }
            return arrayList;
        } finally {
            cursorQuery.close();
            roomSQLiteQueryAcquire.release();
        }
    }

    /**
     * Inserts every entity of list in one transaction: if the adapter throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back, so no row of the batch is
     * kept.
     */
    @Override // com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao
    public final void insertAll(List list) {
        CoreRoomDatabase_Impl coreRoomDatabase_Impl = this.__db;
        coreRoomDatabase_Impl.assertNotSuspendingTransaction();
        coreRoomDatabase_Impl.beginTransaction();
        try {
            this.__insertionAdapterOfGoodsInventoryEntity.insert(list);
            // Must come after the insert and before endTransaction; without it, endTransaction
            // would roll the whole batch back.
            coreRoomDatabase_Impl.setTransactionSuccessful();
        } finally {
            coreRoomDatabase_Impl.endTransaction();
        }
    }

    /**
     * Updates one entity in its own transaction and returns the count reported by the update
     * adapter's handle; rollback on an exception works as in insertAll.
     */
    @Override // com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao
    public final int update(GoodsInventoryEntity entity) {
        CoreRoomDatabase_Impl coreRoomDatabase_Impl = this.__db;
        coreRoomDatabase_Impl.assertNotSuspendingTransaction();
        coreRoomDatabase_Impl.beginTransaction();
        try {
            int count = this.__updateAdapterOfGoodsInventoryEntity.handle(entity);
            coreRoomDatabase_Impl.setTransactionSuccessful();
            // The count is returned from inside try, but the finally block still ends and commits
            // the transaction before the value reaches the caller.
            return count;
        } finally {
            coreRoomDatabase_Impl.endTransaction();
        }
    }

    /**
     * Rows of the shop that carry a dirty marker in core_key_value (the key that
     * GoodsInventoryManager.dirtyMarkerKey writes). A null type or id matches every row.
     */
    @Override // com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao
    public final List<GoodsInventoryEntity> getDirty(long deptId, String targetType, Long targetId) {
        // Each optional filter is written as (? IS NULL OR column = ?), so it takes two
        // placeholders bound to the same value below. EXISTS rebuilds each row's marker key by
        // concatenation: dept_id 7, target_type T, target_id 12 and spec_id 0 give
        // 'goods.inventory.dirty.v1:7:T:12:0'. A row whose target_type is NULL concatenates to
        // NULL and is never returned.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM goods_inventory WHERE dept_id = ? AND (? IS NULL OR target_type = ?) AND (? IS NULL OR target_id = ?) AND EXISTS (SELECT 1 FROM core_key_value WHERE `key` = 'goods.inventory.dirty.v1:' || goods_inventory.dept_id || ':' || goods_inventory.target_type || ':' || goods_inventory.target_id || ':' || goods_inventory.spec_id)", 5);
        query.bindLong(1, deptId);
        // Both slots of a filter always get the same value; with NULL, "? IS NULL" is true and the
        // comparison never decides the result.
        if (targetType == null) {
            query.bindNull(2);
            query.bindNull(3);
        } else {
            query.bindString(2, targetType);
            query.bindString(3, targetType);
        }
        if (targetId == null) {
            query.bindNull(4);
            query.bindNull(5);
        } else {
            // targetId auto-unboxes here, which is only reached when it is non-null.
            query.bindLong(4, targetId);
            query.bindLong(5, targetId);
        }
        CoreRoomDatabase_Impl coreRoomDatabase_Impl = this.__db;
        coreRoomDatabase_Impl.assertNotSuspendingTransaction();
        Cursor cursor = coreRoomDatabase_Impl.query(query, null);
        try {
            ArrayList<GoodsInventoryEntity> rows = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Column indexes are looked up again for every row, since __entityFromCursor
                // resolves them on each call.
                rows.add(__entityFromCursor(cursor));
            }
            return rows;
        } finally {
            cursor.close();
            query.release();
        }
    }

    /**
     * Maps the cursor's current row with the same conversions as the other reads; the caller must
     * already have moved the cursor onto a row, and this method neither moves nor closes it. It
     * throws if any expected column is missing.
     */
    static GoodsInventoryEntity __entityFromCursor(Cursor c) {
        int type = CursorUtil.getColumnIndexOrThrow(c, "target_type");
        int goodsName = CursorUtil.getColumnIndexOrThrow(c, "goods_name");
        int specName = CursorUtil.getColumnIndexOrThrow(c, "spec_name");
        int count = CursorUtil.getColumnIndexOrThrow(c, "count");
        int version = CursorUtil.getColumnIndexOrThrow(c, "version");
        int deduct = CursorUtil.getColumnIndexOrThrow(c, "deduct_count");
        int remain = CursorUtil.getColumnIndexOrThrow(c, "remain_today");
        int mode = CursorUtil.getColumnIndexOrThrow(c, "inventory_mode");
        int limit = CursorUtil.getColumnIndexOrThrow(c, "daily_limit");
        // Arguments are in the entity constructor's order, as in getAll. dept_id, target_id,
        // spec_id, is_spec, warning_enabled and warning_percent have no null check and are read as
        // primitives.
        return new GoodsInventoryEntity(c.getLong(CursorUtil.getColumnIndexOrThrow(c, "dept_id")),
                c.isNull(type) ? null : c.getString(type),
                c.getLong(CursorUtil.getColumnIndexOrThrow(c, "target_id")),
                c.getLong(CursorUtil.getColumnIndexOrThrow(c, "spec_id")),
                c.getInt(CursorUtil.getColumnIndexOrThrow(c, "is_spec")) != 0,
                c.isNull(goodsName) ? null : c.getString(goodsName),
                c.isNull(specName) ? null : c.getString(specName),
                TypeUtils$1.toBigDecimal(c.isNull(count) ? null : c.getString(count)),
                c.isNull(version) ? null : Integer.valueOf(c.getInt(version)),
                TypeUtils$1.toBigDecimal(c.isNull(deduct) ? null : c.getString(deduct)),
                TypeUtils$1.toBigDecimal(c.isNull(remain) ? null : c.getString(remain)),
                c.isNull(mode) ? null : c.getString(mode),
                TypeUtils$1.toBigDecimal(c.isNull(limit) ? null : c.getString(limit)),
                c.getInt(CursorUtil.getColumnIndexOrThrow(c, "warning_enabled")) != 0,
                c.getInt(CursorUtil.getColumnIndexOrThrow(c, "warning_percent")));
    }
}
