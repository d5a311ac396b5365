/*
 * Reads and writes the ass_goods_ingredient link rows of one shop, selected by dept_id, through
 * the Room database handed to the constructor. Each read binds its arguments into a pooled
 * RoomSQLiteQuery, maps the cursor by column name into AssGoodsIngredientEntity objects, and
 * closes the cursor and releases the query in a finally block. Each write runs in its own
 * transaction, so a failure part way through rolls back the whole call.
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
import com.selvero.xyxpos.core.data.goods.AssGoodsIngredientEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AssGoodsIngredientDao_Impl implements AssGoodsIngredientDao {
    /**
     * Every method uses this database and first runs Room's assertNotSuspendingTransaction check
     * on it.
     */
    public final CoreRoomDatabase_Impl __db;
    /**
     * Takes a whole list per call; insertAll is its only user and supplies the surrounding
     * transaction.
     */
    public final CoreEntityInsertAdapter __insertionAdapterOfAssGoodsIngredientEntity;
    public final EntityStatementAdapter __deletionAdapterOfAssGoodsIngredientEntity;

    public AssGoodsIngredientDao_Impl(CoreRoomDatabase_Impl __db) {
        this.__db = __db;
        this.__insertionAdapterOfAssGoodsIngredientEntity = new CoreEntityInsertAdapter(__db, 3);
        this.__deletionAdapterOfAssGoodsIngredientEntity = new EntityStatementAdapter(__db, 4);
        new EntityStatementAdapter(__db, 5);
        new TransitionStateStatement(__db, 5);
    }

    /**
     * If handle throws, setTransactionSuccessful is skipped and endTransaction rolls the delete
     * back instead of committing it.
     */
    public final void delete(AssGoodsIngredientEntity assGoodsIngredientEntity) {
        RoomDatabase roomDatabase = this.__db;
        roomDatabase.assertNotSuspendingTransaction();
        roomDatabase.beginTransaction();
        try {
            this.__deletionAdapterOfAssGoodsIngredientEntity.handle(assGoodsIngredientEntity);
            roomDatabase.setTransactionSuccessful();
        } finally {
            roomDatabase.endTransaction();
        }
    }

    public final ArrayList getAll(long deptId) {
        // The query takes one bind argument at index 1, because SQLite indexes are 1-based; the
        // pooled statement is given back by release in the finally block.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM ass_goods_ingredient WHERE dept_id = ?", 1);
        statement.bindLong(1, deptId);
        RoomDatabase roomDatabase = this.__db;
        roomDatabase.assertNotSuspendingTransaction();
        Cursor query = roomDatabase.query(statement, null);
        try {
            // Columns are looked up by name, so a missing column throws before any row is read
            // rather than silently filling the wrong field.
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "dept_id");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "goods_id");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "ingredient_id");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "max_count");
            // Pre-sized from the row count; rows come back in no guaranteed order because the SQL
            // has no ORDER BY.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                long rowId = query.getLong(columnIndexOrThrow);
                long rowDeptId = query.getLong(columnIndexOrThrow2);
                long goodsId = query.getLong(columnIndexOrThrow3);
                long ingredientId = query.getLong(columnIndexOrThrow4);
                // max_count is the only nullable field of this entity, so a SQL NULL becomes a
                // null Integer instead of 0.
                Integer maxCount = query.isNull(columnIndexOrThrow5) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow5));
                arrayList.add(new AssGoodsIngredientEntity(rowId, rowDeptId, goodsId, ingredientId, maxCount));
            }
            return arrayList;
        } finally {
            // Runs even when mapping a row throws, so the cursor is never leaked and the query
            // always returns to Room's pool.
            query.close();
            statement.release();
        }
    }

    /**
     * The IN list is built at run time: for goods ids [7, 9, 12] the SQL ends in IN (?,?,?) AND
     * dept_id = ? with 4 arguments, the ids bound at 1 to 3 and deptId at 4.
     */
    public final ArrayList getByGoodsIds(long deptId, List list) {
        StringBuilder builder = new StringBuilder("SELECT * FROM ass_goods_ingredient WHERE goods_id IN (");
        // appends the IN placeholders and the dept_id clause, returns the number of goods ids
        int count = list.size();
        StringUtil.appendPlaceholders(builder, count);
        builder.append(") AND dept_id = ");
        builder.append("?");
        String sql = builder.toString();
        // One extra slot for dept_id, which is always the last placeholder; an empty list gives
        // size 1 with only deptId bound, and a very long list can exceed SQLite's limit on bound
        // parameters.
        int size = count + 1;
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, size);
        Iterator iterator = list.iterator();
        int index = 1;
        while (iterator.hasNext()) {
            Long goodsId = (Long) iterator.next();
            // A null id is bound as SQL NULL, which IN never matches, so it adds no rows; repeated
            // ids likewise add no repeated rows.
            if (goodsId == null) {
                statement.bindNull(index);
            } else {
                statement.bindLong(index, goodsId.longValue());
            }
            index++;
        }
        statement.bindLong(size, deptId);
        RoomDatabase roomDatabase = this.__db;
        roomDatabase.assertNotSuspendingTransaction();
        Cursor query = roomDatabase.query(statement, null);
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "dept_id");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "goods_id");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "ingredient_id");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "max_count");
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                long rowId = query.getLong(columnIndexOrThrow);
                long rowDeptId = query.getLong(columnIndexOrThrow2);
                long goodsId = query.getLong(columnIndexOrThrow3);
                long ingredientId = query.getLong(columnIndexOrThrow4);
                Integer maxCount = query.isNull(columnIndexOrThrow5) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow5));
                arrayList.add(new AssGoodsIngredientEntity(rowId, rowDeptId, goodsId, ingredientId, maxCount));
            }
            return arrayList;
        } finally {
            query.close();
            statement.release();
        }
    }

    /**
     * If the adapter throws on any element, endTransaction rolls back the rows already inserted,
     * so either the whole list is written or none of it is.
     */
    public final void insertAll(List list) {
        RoomDatabase roomDatabase = this.__db;
        roomDatabase.assertNotSuspendingTransaction();
        roomDatabase.beginTransaction();
        try {
            this.__insertionAdapterOfAssGoodsIngredientEntity.insert(list);
            roomDatabase.setTransactionSuccessful();
        } finally {
            roomDatabase.endTransaction();
        }
    }
}
