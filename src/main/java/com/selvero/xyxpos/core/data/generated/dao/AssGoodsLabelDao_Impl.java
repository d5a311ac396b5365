/*
 * Reads and writes the ass_goods_label link rows of a shop, keyed by dept_id, on the Room database
 * given to the constructor. Reads bind dept_id and optionally a list of goods ids into a pooled
 * query, then turn each cursor row into an AssGoodsLabelEntity built from dept, goods, label id
 * and label name; no id column is read. Inserts and deletes each open a transaction and commit
 * only when the adapter returns without throwing.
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
import com.selvero.xyxpos.core.data.goods.AssGoodsLabelEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AssGoodsLabelDao_Impl implements AssGoodsLabelDao {
    /**
     * Shared by the read and write methods; each first asserts it is not inside a suspending Room
     * transaction.
     */
    public final CoreRoomDatabase_Impl __db;
    public final CoreEntityInsertAdapter __insertionAdapterOfAssGoodsLabelEntity;
    /**
     * Deletes the row that matches the given entity; used only by delete.
     */
    public final EntityStatementAdapter __deletionAdapterOfAssGoodsLabelEntity;

    public AssGoodsLabelDao_Impl(CoreRoomDatabase_Impl __db) {
        this.__db = __db;
        this.__insertionAdapterOfAssGoodsLabelEntity = new CoreEntityInsertAdapter(__db, 4);
        this.__deletionAdapterOfAssGoodsLabelEntity = new EntityStatementAdapter(__db, 6);
        new EntityStatementAdapter(__db, 7);
        new TransitionStateStatement(__db, 6);
    }

    /**
     * Removes one label link; an exception from handle skips setTransactionSuccessful, so
     * endTransaction discards the change.
     */
    public final void delete(AssGoodsLabelEntity assGoodsLabelEntity) {
        RoomDatabase roomDatabase = this.__db;
        roomDatabase.assertNotSuspendingTransaction();
        roomDatabase.beginTransaction();
        try {
            this.__deletionAdapterOfAssGoodsLabelEntity.handle(assGoodsLabelEntity);
            roomDatabase.setTransactionSuccessful();
        } finally {
            roomDatabase.endTransaction();
        }
    }

    public final ArrayList getAll(long deptId) {
        // dept_id is the only filter, so every label link of the shop is returned, for all goods.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM ass_goods_label WHERE dept_id = ?", 1);
        statement.bindLong(1, deptId);
        RoomDatabase roomDatabase = this.__db;
        roomDatabase.assertNotSuspendingTransaction();
        Cursor query = roomDatabase.query(statement, null);
        try {
            // Name-based lookup throws at once if the result lacks one of the four columns, and
            // keeps the mapping right whatever column order SELECT * returns.
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "dept_id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "goods_id");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "label_id");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "label_name");
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                long rowDeptId = query.getLong(columnIndexOrThrow);
                long goodsId = query.getLong(columnIndexOrThrow2);
                long labelId = query.getLong(columnIndexOrThrow3);
                // label_name may be NULL in the table and stays null in the entity; the three id
                // columns are read as plain longs.
                String labelName = query.isNull(columnIndexOrThrow4) ? null : query.getString(columnIndexOrThrow4);
                arrayList.add(new AssGoodsLabelEntity(rowDeptId, goodsId, labelId, labelName));
            }
            return arrayList;
        } finally {
            // The finally block closes the cursor and releases the pooled statement whether or not
            // the loop completed.
            query.close();
            statement.release();
        }
    }

    /**
     * For two goods ids [3, 5] the SQL becomes WHERE goods_id IN (?,?) AND dept_id = ?, so size is
     * 3 and deptId goes to index 3 after the ids at 1 and 2.
     */
    public final ArrayList getByGoodsIds(long deptId, List list) {
        StringBuilder builder = new StringBuilder("SELECT * FROM ass_goods_label WHERE goods_id IN (");
        // appends the IN placeholders and the dept_id clause, returns the number of goods ids
        int count = list.size();
        StringUtil.appendPlaceholders(builder, count);
        builder.append(") AND dept_id = ");
        builder.append("?");
        String sql = builder.toString();
        // The placeholder count must match the bindings exactly: one per list element plus one for
        // dept_id.
        int size = count + 1;
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, size);
        Iterator iterator = list.iterator();
        int index = 1;
        while (iterator.hasNext()) {
            Long goodsId = (Long) iterator.next();
            // Null elements still occupy their placeholder, so later ids keep the right index; a
            // NULL in an IN list never matches a row.
            if (goodsId == null) {
                statement.bindNull(index);
            } else {
                statement.bindLong(index, goodsId.longValue());
            }
            index++;
        }
        // Bound after the loop because dept_id comes last in the SQL text; with an empty list this
        // is index 1.
        statement.bindLong(size, deptId);
        RoomDatabase roomDatabase = this.__db;
        roomDatabase.assertNotSuspendingTransaction();
        Cursor query = roomDatabase.query(statement, null);
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "dept_id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "goods_id");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "label_id");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "label_name");
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                long rowDeptId = query.getLong(columnIndexOrThrow);
                long goodsId = query.getLong(columnIndexOrThrow2);
                long labelId = query.getLong(columnIndexOrThrow3);
                String labelName = query.isNull(columnIndexOrThrow4) ? null : query.getString(columnIndexOrThrow4);
                arrayList.add(new AssGoodsLabelEntity(rowDeptId, goodsId, labelId, labelName));
            }
            return arrayList;
        } finally {
            query.close();
            statement.release();
        }
    }

    /**
     * The whole list is inserted in a single transaction, so a failure on one row leaves none of
     * the list committed.
     */
    public final void insertAll(List list) {
        RoomDatabase roomDatabase = this.__db;
        roomDatabase.assertNotSuspendingTransaction();
        roomDatabase.beginTransaction();
        try {
            this.__insertionAdapterOfAssGoodsLabelEntity.insert(list);
            roomDatabase.setTransactionSuccessful();
        } finally {
            roomDatabase.endTransaction();
        }
    }
}
