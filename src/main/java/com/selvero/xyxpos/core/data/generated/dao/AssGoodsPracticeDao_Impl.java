/*
 * Reads and writes the ass_goods_practice link rows, each tying a goods id to a practice id within
 * one shop, through the Room database held in __db. getAll filters by dept_id alone, while
 * getByGoodsIds builds an IN clause sized to its list and adds dept_id as the last argument. Both
 * map each cursor row into an AssGoodsPracticeEntity, carrying the nullable create_by and
 * create_time strings through as null. insertAll and delete each wrap their adapter call in a
 * transaction that commits only if the call returns normally.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.StringUtil;
import androidx.room.util.CursorUtil;

import com.selvero.xyxpos.core.data.db.CoreEntityInsertAdapter;
import com.selvero.xyxpos.core.data.db.TransitionStateStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.goods.AssGoodsPracticeEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AssGoodsPracticeDao_Impl implements AssGoodsPracticeDao {
    /**
     * The single database every method works on; each method calls assertNotSuspendingTransaction
     * before using it.
     */
    public final CoreRoomDatabase_Impl __db;
    /**
     * Given the full list by insertAll, inside the transaction that method opens.
     */
    public final CoreEntityInsertAdapter __insertionAdapterOfAssGoodsPracticeEntity;
    /**
     * Used only by delete, to remove the row matching the entity passed in.
     */
    public final EntityStatementAdapter __deletionAdapterOfAssGoodsPracticeEntity;

    public AssGoodsPracticeDao_Impl(CoreRoomDatabase_Impl __db) {
        this.__db = __db;
        this.__insertionAdapterOfAssGoodsPracticeEntity = new CoreEntityInsertAdapter(__db, 5);
        this.__deletionAdapterOfAssGoodsPracticeEntity = new EntityStatementAdapter(__db, 8);
        new EntityStatementAdapter(__db, 9);
        new TransitionStateStatement(__db, 7);
    }

    /**
     * A throw from handle means setTransactionSuccessful never runs, and endTransaction in the
     * finally block then rolls the delete back.
     */
    public final void delete(AssGoodsPracticeEntity assGoodsPracticeEntity) {
        RoomDatabase roomDatabase = this.__db;
        roomDatabase.assertNotSuspendingTransaction();
        roomDatabase.beginTransaction();
        try {
            this.__deletionAdapterOfAssGoodsPracticeEntity.handle(assGoodsPracticeEntity);
            roomDatabase.setTransactionSuccessful();
        } finally {
            roomDatabase.endTransaction();
        }
    }

    public final ArrayList getAll(long deptId) {
        // Acquired with one argument, which is bound at index 1 to the shop's dept id.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM ass_goods_practice WHERE dept_id = ?", 1);
        statement.bindLong(1, deptId);
        RoomDatabase roomDatabase = this.__db;
        roomDatabase.assertNotSuspendingTransaction();
        Cursor query = roomDatabase.query(statement, null);
        try {
            // Six columns are resolved by name before the loop; a missing one throws
            // IllegalArgumentException from CursorUtil instead of mis-reading fields.
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "dept_id");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "goods_id");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "practice_id");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "create_by");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "create_time");
            // Capacity comes from the cursor's row count; there is no ORDER BY, so callers must
            // not rely on the row order.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                long rowId = query.getLong(columnIndexOrThrow);
                long rowDeptId = query.getLong(columnIndexOrThrow2);
                long goodsId = query.getLong(columnIndexOrThrow3);
                long practiceId = query.getLong(columnIndexOrThrow4);
                // create_by and create_time are both read as nullable strings: a SQL NULL stays
                // null in the entity rather than becoming an empty string.
                String createBy = query.isNull(columnIndexOrThrow5) ? null : query.getString(columnIndexOrThrow5);
                String createTime = query.isNull(columnIndexOrThrow6) ? null : query.getString(columnIndexOrThrow6);
                arrayList.add(new AssGoodsPracticeEntity(rowId, rowDeptId, goodsId, practiceId, createBy, createTime));
            }
            return arrayList;
        } finally {
            // Cursor close and statement release sit in finally, so they also run when building an
            // entity throws.
            query.close();
            statement.release();
        }
    }

    /**
     * For goods ids [4, 8, 15, 16] the SQL becomes WHERE goods_id IN (?,?,?,?) AND dept_id = ? and
     * needs 5 arguments: the ids at indexes 1 to 4 and deptId at 5.
     */
    public final ArrayList getByGoodsIds(long deptId, List list) {
        StringBuilder builder = new StringBuilder("SELECT * FROM ass_goods_practice WHERE goods_id IN (");
        // appends the IN placeholders and the dept_id clause, returns the number of goods ids
        int count = list.size();
        StringUtil.appendPlaceholders(builder, count);
        builder.append(") AND dept_id = ");
        builder.append("?");
        String sql = builder.toString();
        // count ids plus one trailing dept_id slot; an empty list yields IN () with just deptId at
        // index 1, and a long list can pass SQLite's maximum number of bound parameters.
        int size = count + 1;
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, size);
        Iterator iterator = list.iterator();
        int index = 1;
        while (iterator.hasNext()) {
            Long goodsId = (Long) iterator.next();
            // index advances for nulls too, keeping the slots aligned; NULL never equals any
            // goods_id, so such an entry matches nothing.
            if (goodsId == null) {
                statement.bindNull(index);
            } else {
                statement.bindLong(index, goodsId.longValue());
            }
            index++;
        }
        // The final slot is always dept_id, so results stay within one shop even if goods ids
        // repeat across shops.
        statement.bindLong(size, deptId);
        RoomDatabase roomDatabase = this.__db;
        roomDatabase.assertNotSuspendingTransaction();
        Cursor query = roomDatabase.query(statement, null);
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "dept_id");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "goods_id");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "practice_id");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "create_by");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "create_time");
            ArrayList arrayList = new ArrayList(query.getCount());
            // Same mapping as getAll, so rows from both reads have identical field values for
            // identical table rows.
            while (query.moveToNext()) {
                long rowId = query.getLong(columnIndexOrThrow);
                long rowDeptId = query.getLong(columnIndexOrThrow2);
                long goodsId = query.getLong(columnIndexOrThrow3);
                long practiceId = query.getLong(columnIndexOrThrow4);
                String createBy = query.isNull(columnIndexOrThrow5) ? null : query.getString(columnIndexOrThrow5);
                String createTime = query.isNull(columnIndexOrThrow6) ? null : query.getString(columnIndexOrThrow6);
                arrayList.add(new AssGoodsPracticeEntity(rowId, rowDeptId, goodsId, practiceId, createBy, createTime));
            }
            return arrayList;
        } finally {
            query.close();
            statement.release();
        }
    }

    /**
     * Inserts the list atomically: if any element fails, endTransaction undoes the earlier ones in
     * the same call.
     */
    public final void insertAll(List list) {
        RoomDatabase roomDatabase = this.__db;
        roomDatabase.assertNotSuspendingTransaction();
        roomDatabase.beginTransaction();
        try {
            this.__insertionAdapterOfAssGoodsPracticeEntity.insert(list);
            roomDatabase.setTransactionSuccessful();
        } finally {
            roomDatabase.endTransaction();
        }
    }
}
