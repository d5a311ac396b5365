/*
 * Maps OrderPackageItemEntity objects to and from the order_package_item table through Room's
 * SupportSQLite statements. Writes go through two reusable pieces: an insertion adapter that binds
 * all 24 columns, and a shared DELETE keyed by order and department. Each write runs inside its
 * own database transaction. The three reads issue SELECT * queries that skip any item whose
 * matching order_info row (same id and dept_id) has is_deleted = 1. They rebuild each entity
 * column by column, turning 0/1 integers back into Booleans and price text into BigDecimal through
 * TypeUtils$1. Every method acquires and releases its own statements and cursors, so no call order
 * between methods is needed.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * All public methods work on the single CoreRoomDatabase_Impl passed to the constructor. The
 * adapter and shared statement below are created once per instance and reused by every call.
 */
public final class OrderPackageItemDao_Impl implements OrderPackageItemDao {
    /**
     * Database used to run transactions and queries and to build the reusable statements. Each
     * operation calls assertNotSuspendingTransaction on it before touching data.
     */
    public final CoreRoomDatabase_Impl __db;
    /**
     * Reused by insertAll for every batch. It supplies the INSERT OR REPLACE text from createQuery
     * and calls bind once per entity.
     */
    public final EntityInsertionAdapter<OrderPackageItemEntity> __insertionAdapterOfOrderPackageItemEntity;
    /**
     * Reusable DELETE statement. deleteByOrderId must acquire it, bind both parameters, and
     * release it in finally so the next call can reuse it.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteByOrderId;

    // Writes every column of an OrderPackageItemEntity, in table column order.
    class OrderPackageItemInsertionAdapter extends EntityInsertionAdapter<OrderPackageItemEntity> {
        /**
         * Ties the adapter to the database whose statements it prepares and runs.
         */
        OrderPackageItemInsertionAdapter(RoomDatabase db) {
            super(db);
        }

        /**
         * OR REPLACE means an entity that collides with an existing row on a unique or primary key
         * constraint overwrites that row instead of failing the batch. The 24 placeholders map one
         * to one to the column list, and bind must use the same 1-based positions. Adding a column
         * therefore means changing the column list, the VALUES count and bind together.
         */
        protected String createQuery() {
            return "INSERT OR REPLACE INTO `order_package_item` (`id`,`detail_id`,`package_id`,`code`,`name`,`status`,`price`,`category_id`,`remark`,`order_id`,`category_name`,`serve_meal`,`cover`,`meal_end_time`,`quantity`,`mealed_count`,`refund_count`,`dept_id`,`items`,`create_by`,`create_time`,`update_by`,`update_time`,`kdsprocess`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        }

        /**
         * Each nullable getter result is tested first: null becomes SQL NULL, and otherwise the
         * value is bound with the typed call. Long and Integer fields use bindLong, Boolean fields
         * are stored as 1 or 0, text fields use bindString, and price is stored as its BigDecimal
         * text.
         */
        protected void bind(SupportSQLiteStatement sqLiteStatement, OrderPackageItemEntity entity) {
            // The Long, String, Boolean and Integer locals are reused for every field of their
            // type. Each holds one getter result long enough for the null test and the bind.
            Long aLong = entity.getId();
            if (aLong == null) {
                sqLiteStatement.bindNull(1);
            } else {
                sqLiteStatement.bindLong(1, aLong.longValue());
            }
            aLong = entity.getDetailId();
            if (aLong == null) {
                sqLiteStatement.bindNull(2);
            } else {
                sqLiteStatement.bindLong(2, aLong.longValue());
            }
            aLong = entity.getPackageId();
            if (aLong == null) {
                sqLiteStatement.bindNull(3);
            } else {
                sqLiteStatement.bindLong(3, aLong.longValue());
            }
            String str = entity.getCode();
            if (str == null) {
                sqLiteStatement.bindNull(4);
            } else {
                sqLiteStatement.bindString(4, str);
            }
            str = entity.getName();
            if (str == null) {
                sqLiteStatement.bindNull(5);
            } else {
                sqLiteStatement.bindString(5, str);
            }
            // A Boolean is stored as an integer, with true binding 1 and false binding 0. The
            // readers map any non-zero value back to true.
            Boolean bool = entity.getStatus();
            if (bool == null) {
                sqLiteStatement.bindNull(6);
            } else {
                sqLiteStatement.bindLong(6, bool.booleanValue() ? 1L : 0L);
            }
            // Price is written as BigDecimal.toString text rather than as a number, so its scale
            // survives in storage. For example, 12.50 is stored as "12.50", not 12.5. A null price
            // is stored as SQL NULL.
            String priceText = entity.getPrice() == null ? null : entity.getPrice().toString();
            if (priceText == null) {
                sqLiteStatement.bindNull(7);
            } else {
                sqLiteStatement.bindString(7, priceText);
            }
            aLong = entity.getCategoryId();
            if (aLong == null) {
                sqLiteStatement.bindNull(8);
            } else {
                sqLiteStatement.bindLong(8, aLong.longValue());
            }
            str = entity.getRemark();
            if (str == null) {
                sqLiteStatement.bindNull(9);
            } else {
                sqLiteStatement.bindString(9, str);
            }
            // The readers and the delete compare order_id and dept_id with "= ?" against a bound
            // long. A row saved with a null in either column is never matched by them, because
            // comparing NULL with a value is not true in SQL.
            aLong = entity.getOrderId();
            if (aLong == null) {
                sqLiteStatement.bindNull(10);
            } else {
                sqLiteStatement.bindLong(10, aLong.longValue());
            }
            str = entity.getCategoryName();
            if (str == null) {
                sqLiteStatement.bindNull(11);
            } else {
                sqLiteStatement.bindString(11, str);
            }
            bool = entity.getServeMeal();
            if (bool == null) {
                sqLiteStatement.bindNull(12);
            } else {
                sqLiteStatement.bindLong(12, bool.booleanValue() ? 1L : 0L);
            }
            str = entity.getCover();
            if (str == null) {
                sqLiteStatement.bindNull(13);
            } else {
                sqLiteStatement.bindString(13, str);
            }
            str = entity.getMealEndTime();
            if (str == null) {
                sqLiteStatement.bindNull(14);
            } else {
                sqLiteStatement.bindString(14, str);
            }
            // Integer fields widen to long for bindLong. Values written here always fit in int,
            // which the getInt reads below rely on to round-trip them unchanged.
            Integer num = entity.getQuantity();
            if (num == null) {
                sqLiteStatement.bindNull(15);
            } else {
                sqLiteStatement.bindLong(15, (long) num.intValue());
            }
            num = entity.getMealedCount();
            if (num == null) {
                sqLiteStatement.bindNull(16);
            } else {
                sqLiteStatement.bindLong(16, (long) num.intValue());
            }
            num = entity.getRefundCount();
            if (num == null) {
                sqLiteStatement.bindNull(17);
            } else {
                sqLiteStatement.bindLong(17, (long) num.intValue());
            }
            aLong = entity.getDeptId();
            if (aLong == null) {
                sqLiteStatement.bindNull(18);
            } else {
                sqLiteStatement.bindLong(18, aLong.longValue());
            }
            // The items column is stored exactly as the entity's text, with no conversion in
            // either direction.
            str = entity.getItems();
            if (str == null) {
                sqLiteStatement.bindNull(19);
            } else {
                sqLiteStatement.bindString(19, str);
            }
            str = entity.getCreateBy();
            if (str == null) {
                sqLiteStatement.bindNull(20);
            } else {
                sqLiteStatement.bindString(20, str);
            }
            str = entity.getCreateTime();
            if (str == null) {
                sqLiteStatement.bindNull(21);
            } else {
                sqLiteStatement.bindString(21, str);
            }
            str = entity.getUpdateBy();
            if (str == null) {
                sqLiteStatement.bindNull(22);
            } else {
                sqLiteStatement.bindString(22, str);
            }
            str = entity.getUpdateTime();
            if (str == null) {
                sqLiteStatement.bindNull(23);
            } else {
                sqLiteStatement.bindString(23, str);
            }
            // The last column returns early on null. The result is the same as for the other
            // fields, which fall through to the end of the method.
            str = entity.getKdsProcess();
            if (str == null) {
                sqLiteStatement.bindNull(24);
                return;
            }
            sqLiteStatement.bindString(24, str);
        }
    }

    /**
     * Room's SharedSQLiteStatement hands out one cached compiled statement through acquire and
     * release when it is not already in use. The DELETE is therefore not recompiled on every call.
     */
    static class DeleteByOrderIdStatement extends SharedSQLiteStatement {
        DeleteByOrderIdStatement(RoomDatabase database) {
            super(database);
        }

        /**
         * Rows are removed only when both order_id and dept_id match, so the same order id under
         * another department is left alone. Unlike the readers, this statement does not look at
         * order_info, so items are deleted whether or not their order is flagged as deleted.
         */
        public String createQuery() {
            return "DELETE FROM order_package_item WHERE order_id = ? AND dept_id = ?";
        }
    }

    /**
     * Builds the adapter and the delete statement against the same database that the query methods
     * use.
     */
    public OrderPackageItemDao_Impl(CoreRoomDatabase_Impl __db) {
        this.__db = __db;
        this.__insertionAdapterOfOrderPackageItemEntity = new OrderPackageItemInsertionAdapter(__db);
        this.__preparedStmtOfDeleteByOrderId = new DeleteByOrderIdStatement(__db);
    }

    /**
     * The whole list is inserted inside one transaction. If any bind or insert throws,
     * setTransactionSuccessful is never reached and endTransaction rolls back every row. An empty
     * list just commits an empty transaction. Rows are written in list order, so under OR REPLACE
     * a later entity that conflicts with an earlier one in the same list wins.
     */
    public final void insertAll(List<OrderPackageItemEntity> entities) {
        // Room rejects the call here when the current thread is inside a suspending transaction,
        // since a blocking DAO call cannot take part in it.
        this.__db.assertNotSuspendingTransaction();
        // The transaction starts after the check and before any insert, so every row of the batch
        // shares it.
        this.__db.beginTransaction();
        try {
            // Binds and executes once per entity in list order, reusing one compiled statement for
            // the whole list.
            this.__insertionAdapterOfOrderPackageItemEntity.insert(entities);
            // Marks the transaction for commit. This line is reached only after every entity was
            // inserted without throwing.
            this.__db.setTransactionSuccessful();
        } finally {
            // Runs even when insert throws, so the transaction always ends. Without the success
            // mark, ending it rolls back the batch.
            this.__db.endTransaction();
        }
    }

    /**
     * Deletes the items of one order in one department inside a transaction. Zero matching rows is
     * not an error.
     */
    public final void deleteByOrderId(long orderId, long deptId) {
        this.__db.assertNotSuspendingTransaction();
        // Takes the cached compiled DELETE, or a fresh one if it is already in use. It must be
        // paired with the release in the finally block.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteByOrderId.acquire();
        // Position 1 is order_id and position 2 is dept_id, matching their order in the DELETE
        // text.
        _stmt.bindLong(1, orderId);
        _stmt.bindLong(2, deptId);
        // The transaction covers just this one statement. The finally below ends it whether or not
        // the delete throws.
        this.__db.beginTransaction();
        try {
            // Returns the number of rows removed, which is discarded here, so callers cannot tell
            // whether anything matched.
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // Release follows endTransaction and also runs on failure, so the shared statement is
            // always freed for the next deleteByOrderId call.
            this.__preparedStmtOfDeleteByOrderId.release(_stmt);
        }
    }

    /**
     * Returns the one item with this id in this department. It returns null when no row matches,
     * or when the item's order_info parent in the same department is flagged is_deleted = 1. The
     * Long id is unboxed when bound, so a null id throws NullPointerException before any query
     * runs.
     */
    public final OrderPackageItemEntity getById(Long id, long deptId) {
        Boolean _tmpStatus;
        Integer _tmp;
        Boolean _tmpServe_meal;
        Long _tmpId;
        Long _tmpDetail_id;
        Long _tmpPackage_id;
        String _tmpCode;
        String _tmpName;
        BigDecimal _tmpPrice;
        Long _tmpCategory_id;
        String _tmpRemark;
        Long _tmpOrder_id;
        String _tmpCategory_name;
        String _tmpCover;
        String _tmpMeal_end_time;
        Integer _tmpQuantity;
        Integer _tmpMealed_count;
        Integer _tmpRefund_count;
        Long _tmpDept_id;
        String _tmpItems;
        String _tmpCreate_by;
        String _tmpCreate_time;
        String _tmpUpdate_by;
        String _tmpUpdate_time;
        String _tmpKdsprocess;
        // NOT EXISTS keeps rows that have no order_info parent at all; only a parent with the same
        // id and dept_id and is_deleted = 1 hides the item. For example, item 9 in dept 3
        // belonging to order 40 is hidden only if order_info holds id 40, dept_id 3, is_deleted 1.
        // LIMIT 1 caps the read at one row.
        String _sql = "SELECT * FROM order_package_item WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_package_item.order_id AND parent.dept_id = order_package_item.dept_id AND parent.is_deleted = 1) AND id = ? AND dept_id = ? LIMIT 1";
        // Takes a pooled query object sized for two arguments. It goes back to the pool through
        // release in finally.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindLong(1, id);
        _statement.bindLong(2, deptId);
        this.__db.assertNotSuspendingTransaction();
        // The null argument passes no cancellation signal. The returned cursor must be closed in
        // finally.
        Cursor _cursor = this.__db.query(_statement, null);
        try {
            // Columns are looked up by name, so their order in SELECT * does not matter. A missing
            // column makes getColumnIndexOrThrow throw, and the finally block still closes the
            // cursor.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfDetailId = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_id");
            int _cursorIndexOfPackageId = CursorUtil.getColumnIndexOrThrow(_cursor, "package_id");
            int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
            int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
            int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
            int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
            int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
            int _cursorIndexOfServeMeal = CursorUtil.getColumnIndexOrThrow(_cursor, "serve_meal");
            int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
            int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
            int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
            int _cursorIndexOfMealedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mealed_count");
            int _cursorIndexOfRefundCount = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_count");
            int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
            int _cursorIndexOfItems = CursorUtil.getColumnIndexOrThrow(_cursor, "items");
            int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
            int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
            int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
            int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
            int _cursorIndexOfKdsprocess = CursorUtil.getColumnIndexOrThrow(_cursor, "kdsprocess");
            // Stays null when the cursor has no row, and that null is what the method returns.
            OrderPackageItemEntity _result = null;
            // moveToFirst is false for an empty result. Only the first row is read, and LIMIT 1
            // already makes it the only one.
            if (_cursor.moveToFirst()) {
                // Every column is checked with isNull before reading, because the Cursor getters
                // return primitives and cannot express NULL. A NULL column must stay null in the
                // entity.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = Long.valueOf(_cursor.getLong(_cursorIndexOfId));
                }
                if (_cursor.isNull(_cursorIndexOfDetailId)) {
                    _tmpDetail_id = null;
                } else {
                    _tmpDetail_id = Long.valueOf(_cursor.getLong(_cursorIndexOfDetailId));
                }
                if (_cursor.isNull(_cursorIndexOfPackageId)) {
                    _tmpPackage_id = null;
                } else {
                    _tmpPackage_id = Long.valueOf(_cursor.getLong(_cursorIndexOfPackageId));
                }
                if (_cursor.isNull(_cursorIndexOfCode)) {
                    _tmpCode = null;
                } else {
                    _tmpCode = _cursor.getString(_cursorIndexOfCode);
                }
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                // Status is read as an int first and turned into a Boolean in a second step. The
                // shared _tmp holds null when the column is NULL.
                if (_cursor.isNull(_cursorIndexOfStatus)) {
                    _tmp = null;
                } else {
                    _tmp = Integer.valueOf(_cursor.getInt(_cursorIndexOfStatus));
                }
                // Any non-zero stored value reads back as true: 1 gives true and 0 gives false. A
                // value such as 2 written by other code would also give true.
                if (_tmp == null) {
                    _tmpStatus = null;
                } else {
                    _tmpStatus = Boolean.valueOf(_tmp.intValue() != 0);
                }
                // Price comes back as text, the same form the insertion adapter writes with
                // BigDecimal.toString.
                String _tmpPriceText = _cursor.isNull(_cursorIndexOfPrice) ? null : _cursor.getString(_cursorIndexOfPrice);
                // The text, possibly null, goes to TypeUtils$1.toBigDecimal, whose result is
                // passed to the entity constructor.
                _tmpPrice = TypeUtils$1.toBigDecimal(_tmpPriceText);
                if (_cursor.isNull(_cursorIndexOfCategoryId)) {
                    _tmpCategory_id = null;
                } else {
                    _tmpCategory_id = Long.valueOf(_cursor.getLong(_cursorIndexOfCategoryId));
                }
                if (_cursor.isNull(_cursorIndexOfRemark)) {
                    _tmpRemark = null;
                } else {
                    _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
                }
                if (_cursor.isNull(_cursorIndexOfOrderId)) {
                    _tmpOrder_id = null;
                } else {
                    _tmpOrder_id = Long.valueOf(_cursor.getLong(_cursorIndexOfOrderId));
                }
                if (_cursor.isNull(_cursorIndexOfCategoryName)) {
                    _tmpCategory_name = null;
                } else {
                    _tmpCategory_name = _cursor.getString(_cursorIndexOfCategoryName);
                }
                // _tmp is overwritten here for serve_meal, so status must already have been turned
                // into _tmpStatus above. Swapping these blocks would mix up the two values.
                if (_cursor.isNull(_cursorIndexOfServeMeal)) {
                    _tmp = null;
                } else {
                    _tmp = Integer.valueOf(_cursor.getInt(_cursorIndexOfServeMeal));
                }
                if (_tmp == null) {
                    _tmpServe_meal = null;
                } else {
                    _tmpServe_meal = Boolean.valueOf(_tmp.intValue() != 0);
                }
                if (_cursor.isNull(_cursorIndexOfCover)) {
                    _tmpCover = null;
                } else {
                    _tmpCover = _cursor.getString(_cursorIndexOfCover);
                }
                if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
                    _tmpMeal_end_time = null;
                } else {
                    _tmpMeal_end_time = _cursor.getString(_cursorIndexOfMealEndTime);
                }
                // Count columns are read with getInt into Integer, matching the int values written
                // by the adapter.
                if (_cursor.isNull(_cursorIndexOfQuantity)) {
                    _tmpQuantity = null;
                } else {
                    _tmpQuantity = Integer.valueOf(_cursor.getInt(_cursorIndexOfQuantity));
                }
                if (_cursor.isNull(_cursorIndexOfMealedCount)) {
                    _tmpMealed_count = null;
                } else {
                    _tmpMealed_count = Integer.valueOf(_cursor.getInt(_cursorIndexOfMealedCount));
                }
                if (_cursor.isNull(_cursorIndexOfRefundCount)) {
                    _tmpRefund_count = null;
                } else {
                    _tmpRefund_count = Integer.valueOf(_cursor.getInt(_cursorIndexOfRefundCount));
                }
                if (_cursor.isNull(_cursorIndexOfDeptId)) {
                    _tmpDept_id = null;
                } else {
                    _tmpDept_id = Long.valueOf(_cursor.getLong(_cursorIndexOfDeptId));
                }
                if (_cursor.isNull(_cursorIndexOfItems)) {
                    _tmpItems = null;
                } else {
                    _tmpItems = _cursor.getString(_cursorIndexOfItems);
                }
                if (_cursor.isNull(_cursorIndexOfCreateBy)) {
                    _tmpCreate_by = null;
                } else {
                    _tmpCreate_by = _cursor.getString(_cursorIndexOfCreateBy);
                }
                if (_cursor.isNull(_cursorIndexOfCreateTime)) {
                    _tmpCreate_time = null;
                } else {
                    _tmpCreate_time = _cursor.getString(_cursorIndexOfCreateTime);
                }
                if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
                    _tmpUpdate_by = null;
                } else {
                    _tmpUpdate_by = _cursor.getString(_cursorIndexOfUpdateBy);
                }
                if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
                    _tmpUpdate_time = null;
                } else {
                    _tmpUpdate_time = _cursor.getString(_cursorIndexOfUpdateTime);
                }
                if (_cursor.isNull(_cursorIndexOfKdsprocess)) {
                    _tmpKdsprocess = null;
                } else {
                    _tmpKdsprocess = _cursor.getString(_cursorIndexOfKdsprocess);
                }
                // Arguments follow the constructor's parameter order, which is also the table's
                // column order. Swapping two same-typed arguments would still compile, so this
                // call has to be checked whenever columns change.
                _result = new OrderPackageItemEntity(_tmpId, _tmpDetail_id, _tmpPackage_id, _tmpCode, _tmpName, _tmpStatus, _tmpPrice, _tmpCategory_id, _tmpRemark, _tmpOrder_id, _tmpCategory_name, _tmpServe_meal, _tmpCover, _tmpMeal_end_time, _tmpQuantity, _tmpMealed_count, _tmpRefund_count, _tmpDept_id, _tmpItems, _tmpCreate_by, _tmpCreate_time, _tmpUpdate_by, _tmpUpdate_time, _tmpKdsprocess);
            }
            // The entity holds only values already read out of the cursor, so it stays usable
            // after the cursor is closed below.
            return _result;
        } finally {
            // Closing the cursor and releasing the pooled query run on both normal return and
            // exception. Without them, both would stay held after the call.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns every item of one order in one department, skipping items whose order_info parent in
     * that department is flagged is_deleted = 1. When nothing matches, it returns an empty list
     * rather than null.
     */
    public final ArrayList<OrderPackageItemEntity> getByOrderId(long orderId, long deptId) {
        // Sorting by detail_id and then id gives a fixed order when several items share a
        // detail_id. For example, rows (detail 2, id 8), (detail 1, id 9), (detail 2, id 5) come
        // back as ids 9, 5, 8. In SQLite, NULL detail_id values sort before any number in
        // ascending order.
        String _sql = "SELECT * FROM order_package_item WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_package_item.order_id AND parent.dept_id = order_package_item.dept_id AND parent.is_deleted = 1) AND order_id = ? AND dept_id = ? ORDER BY detail_id ASC, id ASC";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindLong(1, orderId);
        _statement.bindLong(2, deptId);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = this.__db.query(_statement, null);
        try {
            // Column indices are looked up once, before the loop, and reused for every row.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfDetailId = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_id");
            int _cursorIndexOfPackageId = CursorUtil.getColumnIndexOrThrow(_cursor, "package_id");
            int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
            int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
            int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
            int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
            int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
            int _cursorIndexOfServeMeal = CursorUtil.getColumnIndexOrThrow(_cursor, "serve_meal");
            int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
            int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
            int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
            int _cursorIndexOfMealedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mealed_count");
            int _cursorIndexOfRefundCount = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_count");
            int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
            int _cursorIndexOfItems = CursorUtil.getColumnIndexOrThrow(_cursor, "items");
            int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
            int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
            int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
            int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
            int _cursorIndexOfKdsprocess = CursorUtil.getColumnIndexOrThrow(_cursor, "kdsprocess");
            // The list is presized to the cursor's row count, so adding rows in the loop never has
            // to grow it.
            ArrayList<OrderPackageItemEntity> _result = new ArrayList<>(_cursor.getCount());
            // The cursor starts before the first row, so the first moveToNext lands on row one,
            // and an empty result skips the loop entirely.
            while (_cursor.moveToNext()) {
                OrderPackageItemEntity _item;
                Long _tmpId;
                Long _tmpDetail_id;
                Long _tmpPackage_id;
                String _tmpCode;
                String _tmpName;
                Boolean _tmpStatus;
                Integer _tmp;
                Boolean _tmpServe_meal;
                BigDecimal _tmpPrice;
                Long _tmpCategory_id;
                String _tmpRemark;
                Long _tmpOrder_id;
                String _tmpCategory_name;
                String _tmpPriceText;
                String _tmpCover;
                String _tmpMeal_end_time;
                Integer _tmpQuantity;
                Integer _tmpMealed_count;
                Integer _tmpRefund_count;
                Long _tmpDept_id;
                String _tmpItems;
                String _tmpCreate_by;
                String _tmpCreate_time;
                String _tmpUpdate_by;
                String _tmpUpdate_time;
                String _tmpKdsprocess;
                // Each row is mapped with the same steps as getById: a null check per column, 0/1
                // to Boolean, and price text to BigDecimal.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = Long.valueOf(_cursor.getLong(_cursorIndexOfId));
                }
                if (_cursor.isNull(_cursorIndexOfDetailId)) {
                    _tmpDetail_id = null;
                } else {
                    _tmpDetail_id = Long.valueOf(_cursor.getLong(_cursorIndexOfDetailId));
                }
                if (_cursor.isNull(_cursorIndexOfPackageId)) {
                    _tmpPackage_id = null;
                } else {
                    _tmpPackage_id = Long.valueOf(_cursor.getLong(_cursorIndexOfPackageId));
                }
                if (_cursor.isNull(_cursorIndexOfCode)) {
                    _tmpCode = null;
                } else {
                    _tmpCode = _cursor.getString(_cursorIndexOfCode);
                }
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                // Same two-step Boolean read as in getById. Every path assigns _tmp, so no value
                // carries over from the previous row.
                if (_cursor.isNull(_cursorIndexOfStatus)) {
                    _tmp = null;
                } else {
                    _tmp = Integer.valueOf(_cursor.getInt(_cursorIndexOfStatus));
                }
                if (_tmp == null) {
                    _tmpStatus = null;
                } else {
                    _tmpStatus = Boolean.valueOf(_tmp.intValue() != 0);
                }
                // A NULL price column gives null text, which is still handed to the converter.
                if (_cursor.isNull(_cursorIndexOfPrice)) {
                    _tmpPriceText = null;
                } else {
                    _tmpPriceText = _cursor.getString(_cursorIndexOfPrice);
                }
                _tmpPrice = TypeUtils$1.toBigDecimal(_tmpPriceText);
                if (_cursor.isNull(_cursorIndexOfCategoryId)) {
                    _tmpCategory_id = null;
                } else {
                    _tmpCategory_id = Long.valueOf(_cursor.getLong(_cursorIndexOfCategoryId));
                }
                if (_cursor.isNull(_cursorIndexOfRemark)) {
                    _tmpRemark = null;
                } else {
                    _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
                }
                if (_cursor.isNull(_cursorIndexOfOrderId)) {
                    _tmpOrder_id = null;
                } else {
                    _tmpOrder_id = Long.valueOf(_cursor.getLong(_cursorIndexOfOrderId));
                }
                if (_cursor.isNull(_cursorIndexOfCategoryName)) {
                    _tmpCategory_name = null;
                } else {
                    _tmpCategory_name = _cursor.getString(_cursorIndexOfCategoryName);
                }
                if (_cursor.isNull(_cursorIndexOfServeMeal)) {
                    _tmp = null;
                } else {
                    _tmp = Integer.valueOf(_cursor.getInt(_cursorIndexOfServeMeal));
                }
                if (_tmp == null) {
                    _tmpServe_meal = null;
                } else {
                    _tmpServe_meal = Boolean.valueOf(_tmp.intValue() != 0);
                }
                if (_cursor.isNull(_cursorIndexOfCover)) {
                    _tmpCover = null;
                } else {
                    _tmpCover = _cursor.getString(_cursorIndexOfCover);
                }
                if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
                    _tmpMeal_end_time = null;
                } else {
                    _tmpMeal_end_time = _cursor.getString(_cursorIndexOfMealEndTime);
                }
                // Count columns come back through getInt, matching the Integer values the adapter
                // wrote.
                if (_cursor.isNull(_cursorIndexOfQuantity)) {
                    _tmpQuantity = null;
                } else {
                    _tmpQuantity = Integer.valueOf(_cursor.getInt(_cursorIndexOfQuantity));
                }
                if (_cursor.isNull(_cursorIndexOfMealedCount)) {
                    _tmpMealed_count = null;
                } else {
                    _tmpMealed_count = Integer.valueOf(_cursor.getInt(_cursorIndexOfMealedCount));
                }
                if (_cursor.isNull(_cursorIndexOfRefundCount)) {
                    _tmpRefund_count = null;
                } else {
                    _tmpRefund_count = Integer.valueOf(_cursor.getInt(_cursorIndexOfRefundCount));
                }
                if (_cursor.isNull(_cursorIndexOfDeptId)) {
                    _tmpDept_id = null;
                } else {
                    _tmpDept_id = Long.valueOf(_cursor.getLong(_cursorIndexOfDeptId));
                }
                if (_cursor.isNull(_cursorIndexOfItems)) {
                    _tmpItems = null;
                } else {
                    _tmpItems = _cursor.getString(_cursorIndexOfItems);
                }
                if (_cursor.isNull(_cursorIndexOfCreateBy)) {
                    _tmpCreate_by = null;
                } else {
                    _tmpCreate_by = _cursor.getString(_cursorIndexOfCreateBy);
                }
                if (_cursor.isNull(_cursorIndexOfCreateTime)) {
                    _tmpCreate_time = null;
                } else {
                    _tmpCreate_time = _cursor.getString(_cursorIndexOfCreateTime);
                }
                if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
                    _tmpUpdate_by = null;
                } else {
                    _tmpUpdate_by = _cursor.getString(_cursorIndexOfUpdateBy);
                }
                if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
                    _tmpUpdate_time = null;
                } else {
                    _tmpUpdate_time = _cursor.getString(_cursorIndexOfUpdateTime);
                }
                if (_cursor.isNull(_cursorIndexOfKdsprocess)) {
                    _tmpKdsprocess = null;
                } else {
                    _tmpKdsprocess = _cursor.getString(_cursorIndexOfKdsprocess);
                }
                // One new entity per row. Every local is assigned afresh for each row before this
                // call.
                _item = new OrderPackageItemEntity(_tmpId, _tmpDetail_id, _tmpPackage_id, _tmpCode, _tmpName, _tmpStatus, _tmpPrice, _tmpCategory_id, _tmpRemark, _tmpOrder_id, _tmpCategory_name, _tmpServe_meal, _tmpCover, _tmpMeal_end_time, _tmpQuantity, _tmpMealed_count, _tmpRefund_count, _tmpDept_id, _tmpItems, _tmpCreate_by, _tmpCreate_time, _tmpUpdate_by, _tmpUpdate_time, _tmpKdsprocess);
                _result.add(_item);
            }
            // An ArrayList in sort order, empty when nothing matched.
            return _result;
        } finally {
            // Same cleanup as getById, run on both return and exception.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Fetches the items of several orders in one department with a single query, applying the same
     * is_deleted filter as the other reads. The SQL is rebuilt on every call because the number of
     * placeholders depends on orderIds.size(). orderIds must not be null, since size() is called
     * on it.
     */
    public final ArrayList<OrderPackageItemEntity> getByOrderIds(long deptId, List<Long> orderIds) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // The IN list is left open so that one placeholder per id can be appended next.
        _stringBuilder.append("SELECT * FROM order_package_item WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_package_item.order_id AND parent.dept_id = order_package_item.dept_id AND parent.is_deleted = 1) AND order_id IN (");
        int _inputSize = orderIds.size();
        // Appends one "?" per id, separated by commas. For two ids the text becomes "... order_id
        // IN (?,?".
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        // dept_id comes after the IN list, so its placeholder is always the last one.
        _stringBuilder.append(") AND dept_id = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" ORDER BY order_id ASC, detail_id ASC, id ASC");
        String _sql = _stringBuilder.toString();
        // One argument per id plus one for dept_id. For orderIds [40, 41, 42] that makes 4, with
        // the ids at positions 1 to 3 and deptId at 4.
        int _argCount = _inputSize + 1;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Ids are bound in iteration order starting at position 1. _argIndex advances even for a
        // null element, so later ids keep their positions.
        for (Long _item : orderIds) {
            // A null id binds SQL NULL, and order_id IN (NULL) matches no row, so a null element
            // only takes up a slot. Duplicate ids repeat a value in the list but do not duplicate
            // result rows.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item.longValue());
            }
            _argIndex++;
        }
        // deptId goes into the last slot, _argCount, which the loop above never reaches.
        _statement.bindLong(_argCount, deptId);
        this.__db.assertNotSuspendingTransaction();
        // The query runs only after every placeholder has been bound.
        Cursor _cursor = this.__db.query(_statement, null);
        try {
            // The mapping below repeats getByOrderId row for row. A column change must be mirrored
            // in all three readers and in the adapter.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfDetailId = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_id");
            int _cursorIndexOfPackageId = CursorUtil.getColumnIndexOrThrow(_cursor, "package_id");
            int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
            int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
            int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
            int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
            int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
            int _cursorIndexOfServeMeal = CursorUtil.getColumnIndexOrThrow(_cursor, "serve_meal");
            int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
            int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
            int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
            int _cursorIndexOfMealedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mealed_count");
            int _cursorIndexOfRefundCount = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_count");
            int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
            int _cursorIndexOfItems = CursorUtil.getColumnIndexOrThrow(_cursor, "items");
            int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
            int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
            int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
            int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
            int _cursorIndexOfKdsprocess = CursorUtil.getColumnIndexOrThrow(_cursor, "kdsprocess");
            // Presized to the row count, as in getByOrderId.
            ArrayList<OrderPackageItemEntity> _result = new ArrayList<>(_cursor.getCount());
            // Each pass builds one entity from the current row.
            while (_cursor.moveToNext()) {
                OrderPackageItemEntity _item2;
                Long _tmpId;
                Long _tmpDetail_id;
                Long _tmpPackage_id;
                String _tmpCode;
                String _tmpName;
                Boolean _tmpStatus;
                Integer _tmp;
                Boolean _tmpServe_meal;
                BigDecimal _tmpPrice;
                Long _tmpCategory_id;
                String _tmpRemark;
                Long _tmpOrder_id;
                String _tmpCategory_name;
                String _tmpPriceText;
                String _tmpCover;
                String _tmpMeal_end_time;
                Integer _tmpQuantity;
                Integer _tmpMealed_count;
                Integer _tmpRefund_count;
                Long _tmpDept_id;
                String _tmpItems;
                String _tmpCreate_by;
                String _tmpCreate_time;
                String _tmpUpdate_by;
                String _tmpUpdate_time;
                String _tmpKdsprocess;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = Long.valueOf(_cursor.getLong(_cursorIndexOfId));
                }
                if (_cursor.isNull(_cursorIndexOfDetailId)) {
                    _tmpDetail_id = null;
                } else {
                    _tmpDetail_id = Long.valueOf(_cursor.getLong(_cursorIndexOfDetailId));
                }
                if (_cursor.isNull(_cursorIndexOfPackageId)) {
                    _tmpPackage_id = null;
                } else {
                    _tmpPackage_id = Long.valueOf(_cursor.getLong(_cursorIndexOfPackageId));
                }
                if (_cursor.isNull(_cursorIndexOfCode)) {
                    _tmpCode = null;
                } else {
                    _tmpCode = _cursor.getString(_cursorIndexOfCode);
                }
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                // Same two-step Boolean read for status as the other readers.
                if (_cursor.isNull(_cursorIndexOfStatus)) {
                    _tmp = null;
                } else {
                    _tmp = Integer.valueOf(_cursor.getInt(_cursorIndexOfStatus));
                }
                if (_tmp == null) {
                    _tmpStatus = null;
                } else {
                    _tmpStatus = Boolean.valueOf(_tmp.intValue() != 0);
                }
                // A NULL price column gives null text, which is still passed to the converter.
                if (_cursor.isNull(_cursorIndexOfPrice)) {
                    _tmpPriceText = null;
                } else {
                    _tmpPriceText = _cursor.getString(_cursorIndexOfPrice);
                }
                // Uses the same converter as the other readers, so all three return prices in the
                // same form.
                _tmpPrice = TypeUtils$1.toBigDecimal(_tmpPriceText);
                if (_cursor.isNull(_cursorIndexOfCategoryId)) {
                    _tmpCategory_id = null;
                } else {
                    _tmpCategory_id = Long.valueOf(_cursor.getLong(_cursorIndexOfCategoryId));
                }
                if (_cursor.isNull(_cursorIndexOfRemark)) {
                    _tmpRemark = null;
                } else {
                    _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
                }
                if (_cursor.isNull(_cursorIndexOfOrderId)) {
                    _tmpOrder_id = null;
                } else {
                    _tmpOrder_id = Long.valueOf(_cursor.getLong(_cursorIndexOfOrderId));
                }
                if (_cursor.isNull(_cursorIndexOfCategoryName)) {
                    _tmpCategory_name = null;
                } else {
                    _tmpCategory_name = _cursor.getString(_cursorIndexOfCategoryName);
                }
                if (_cursor.isNull(_cursorIndexOfServeMeal)) {
                    _tmp = null;
                } else {
                    _tmp = Integer.valueOf(_cursor.getInt(_cursorIndexOfServeMeal));
                }
                if (_tmp == null) {
                    _tmpServe_meal = null;
                } else {
                    _tmpServe_meal = Boolean.valueOf(_tmp.intValue() != 0);
                }
                if (_cursor.isNull(_cursorIndexOfCover)) {
                    _tmpCover = null;
                } else {
                    _tmpCover = _cursor.getString(_cursorIndexOfCover);
                }
                if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
                    _tmpMeal_end_time = null;
                } else {
                    _tmpMeal_end_time = _cursor.getString(_cursorIndexOfMealEndTime);
                }
                if (_cursor.isNull(_cursorIndexOfQuantity)) {
                    _tmpQuantity = null;
                } else {
                    _tmpQuantity = Integer.valueOf(_cursor.getInt(_cursorIndexOfQuantity));
                }
                if (_cursor.isNull(_cursorIndexOfMealedCount)) {
                    _tmpMealed_count = null;
                } else {
                    _tmpMealed_count = Integer.valueOf(_cursor.getInt(_cursorIndexOfMealedCount));
                }
                if (_cursor.isNull(_cursorIndexOfRefundCount)) {
                    _tmpRefund_count = null;
                } else {
                    _tmpRefund_count = Integer.valueOf(_cursor.getInt(_cursorIndexOfRefundCount));
                }
                if (_cursor.isNull(_cursorIndexOfDeptId)) {
                    _tmpDept_id = null;
                } else {
                    _tmpDept_id = Long.valueOf(_cursor.getLong(_cursorIndexOfDeptId));
                }
                if (_cursor.isNull(_cursorIndexOfItems)) {
                    _tmpItems = null;
                } else {
                    _tmpItems = _cursor.getString(_cursorIndexOfItems);
                }
                if (_cursor.isNull(_cursorIndexOfCreateBy)) {
                    _tmpCreate_by = null;
                } else {
                    _tmpCreate_by = _cursor.getString(_cursorIndexOfCreateBy);
                }
                if (_cursor.isNull(_cursorIndexOfCreateTime)) {
                    _tmpCreate_time = null;
                } else {
                    _tmpCreate_time = _cursor.getString(_cursorIndexOfCreateTime);
                }
                if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
                    _tmpUpdate_by = null;
                } else {
                    _tmpUpdate_by = _cursor.getString(_cursorIndexOfUpdateBy);
                }
                if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
                    _tmpUpdate_time = null;
                } else {
                    _tmpUpdate_time = _cursor.getString(_cursorIndexOfUpdateTime);
                }
                if (_cursor.isNull(_cursorIndexOfKdsprocess)) {
                    _tmpKdsprocess = null;
                } else {
                    _tmpKdsprocess = _cursor.getString(_cursorIndexOfKdsprocess);
                }
                // Rows from all requested orders go into one flat list. Because the sort puts
                // order_id first, each order's items sit next to each other, ordered by detail_id
                // and then id.
                _item2 = new OrderPackageItemEntity(_tmpId, _tmpDetail_id, _tmpPackage_id, _tmpCode, _tmpName, _tmpStatus, _tmpPrice, _tmpCategory_id, _tmpRemark, _tmpOrder_id, _tmpCategory_name, _tmpServe_meal, _tmpCover, _tmpMeal_end_time, _tmpQuantity, _tmpMealed_count, _tmpRefund_count, _tmpDept_id, _tmpItems, _tmpCreate_by, _tmpCreate_time, _tmpUpdate_by, _tmpUpdate_time, _tmpKdsprocess);
                _result.add(_item2);
            }
            // Empty when no requested order has visible items in this department.
            return _result;
        } finally {
            // The cursor is closed and the pooled query released whether the mapping finished or
            // threw.
            _cursor.close();
            _statement.release();
        }
    }
}
