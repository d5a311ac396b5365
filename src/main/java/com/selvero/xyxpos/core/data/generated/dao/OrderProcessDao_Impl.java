/*
 * Reads and writes order process rows in the Room database. insertAll runs the interface's default
 * insert logic inside one database transaction, so if it throws, none of its writes are kept.
 * getByOrderIds builds a SQL text with three IN lists, each holding one placeholder per order id.
 * It binds the department id and the id list three times in that same order, then maps each cursor
 * row to an OrderProcessEntity. The database handle passed to the constructor is shared by both
 * methods and by the insertion adapter.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.order.OrderProcessEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class OrderProcessDao_Impl implements OrderProcessDao {
    /**
     * Database handle used to open transactions and run queries; it is also handed to the
     * insertion adapter at construction.
     */
    public final CoreRoomDatabase_Impl __db;

    public final SyncLedgerInsertionAdapter __insertionAdapterOfOrderProcessEntity;

    public final TypeUtils$1 __coreBigDecimalConverters = TypeUtils$1.INSTANCE;

    /**
     * Keeps the database and builds the insertion adapter from it, passing this DAO as well so the
     * adapter can reach this instance.
     */
    public OrderProcessDao_Impl(final CoreRoomDatabase_Impl __db) {
        this.__db = __db;
        this.__insertionAdapterOfOrderProcessEntity = new SyncLedgerInsertionAdapter(this, __db, 10);
    }

    @Override
    public final void insertAll(final List<OrderProcessEntity> list) {
        // The transaction must begin before the default insert runs so that all of its writes
        // commit or roll back together.
        this.__db.beginTransaction();
        try {
            // Delegates to the insertAll default method declared on OrderProcessDao; its writes
            // join the transaction opened above.
            OrderProcessDao.super.insertAll(list);
            // Reached only after the insert returns; if it throws, this is skipped and
            // endTransaction rolls the writes back.
            this.__db.setTransactionSuccessful();
        } finally {
            // Runs on every path, ending the transaction begun above whether the insert succeeded
            // or threw.
            this.__db.endTransaction();
        }
    }

    /**
     * Returns the process rows of one department that belong to any given order, matched three
     * ways. Either the row's own order_id is in the list, or a row in order_process_order_link
     * ties it to one of the orders, or it has no order_id and its record_id equals the
     * desk_record_id of a listed order in order_info. DISTINCT keeps one copy of a row that
     * matches more than one way. The result is sorted by create_time, then id.
     */
    public final ArrayList<OrderProcessEntity> getByOrderIds(final long deptId2, final List<Long> orderIds) {
        final StringBuilder builder = StringUtil.newStringBuilder();
        // The department filter is the first placeholder; the opening parenthesis groups the three
        // OR branches so the department condition applies to all of them.
        builder.append("SELECT DISTINCT p.* FROM order_process p WHERE p.dept_id = ? AND (p.order_id IN (");

        final int size_outer = orderIds.size();
        // Appends one comma-separated ? per order id; for example three ids give ?,?,?.
        StringUtil.appendPlaceholders(builder, size_outer);

        // The link subquery has its own department placeholder, bound again with the same deptId2.
        builder.append(") OR p.id IN (SELECT l.process_id FROM order_process_order_link l WHERE l.dept_id = ");
        builder.append("?");
        builder.append(" AND l.order_id IN (");

        final int size_middle = orderIds.size();
        StringUtil.appendPlaceholders(builder, size_middle);

        // The third branch covers rows with no order_id, matching them through the desk record of
        // each listed order in order_info.
        builder.append(")) OR (p.order_id IS NULL AND p.record_id IN (SELECT o.desk_record_id FROM order_info o WHERE o.dept_id = ");
        builder.append("?");
        builder.append(" AND o.id IN (");

        final int size_inner = orderIds.size();
        StringUtil.appendPlaceholders(builder, size_inner);
        // Closes the inner IN, the subquery, the third branch and the grouping parenthesis, then
        // sorts by create_time with id breaking ties.
        builder.append(")))) ORDER BY p.create_time, p.id");

        // Total placeholders are three department ids plus one per order id in each of the three
        // IN lists, so 4 order ids give 1 + 4 + 1 + 4 + 1 + 4 = 15.
        final int argIndex = 1 + size_outer + 1 + size_middle + 1 + size_inner;
        // Takes a query object from Room's pool sized for that many arguments; release in the
        // finally block gives it back.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(builder.toString(), argIndex);

        // The dept id and the same order ids are bound once for each of the three sub-conditions
        int bindIndex = 1;
        statement.bindLong(bindIndex++, deptId2);
        for (final Long _item : orderIds) {
            // A null element binds SQL NULL, which no IN comparison counts as equal, so it matches
            // nothing.
            if (_item == null) {
                statement.bindNull(bindIndex++);
            } else {
                statement.bindLong(bindIndex++, _item);
            }
        }

        // Second department placeholder, the one inside the link subquery; the bind order must
        // follow the placeholder order in the text.
        statement.bindLong(bindIndex++, deptId2);
        for (final Long _item : orderIds) {
            if (_item == null) {
                statement.bindNull(bindIndex++);
            } else {
                statement.bindLong(bindIndex++, _item);
            }
        }
        // Third department placeholder, inside the order_info subquery; after the loop below every
        // one of the argIndex slots is bound.
        statement.bindLong(bindIndex++, deptId2);
        for (final Long _item : orderIds) {
            if (_item == null) {
                statement.bindNull(bindIndex++);
            } else {
                statement.bindLong(bindIndex++, _item);
            }
        }
        // Room check made before running this blocking query on the database.
        this.__db.assertNotSuspendingTransaction();

        // Runs the query with no cancellation signal, so it runs until the cursor is returned.
        final Cursor cursor = this.__db.query(statement, null);
        try {
            // Column positions are looked up once by name before the loop; a missing column throws
            // here rather than part way through the rows.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(cursor, "record_id");
            final int _cursorIndexOfProcessType = CursorUtil.getColumnIndexOrThrow(cursor, "process_type");
            final int _cursorIndexOfOperationSource = CursorUtil.getColumnIndexOrThrow(cursor, "operation_source");
            final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(cursor, "create_by");
            final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(cursor, "create_time");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "description");
            final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(cursor, "dept_id");
            final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(cursor, "order_id");
            final int _cursorIndexOfOperatorId = CursorUtil.getColumnIndexOrThrow(cursor, "operator_id");
            final int _cursorIndexOfOperatorName = CursorUtil.getColumnIndexOrThrow(cursor, "operator_name");
            final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(cursor, "order_sn");
            final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(cursor, "goods_id");
            final int _cursorIndexOfGoodsSnapshotId = CursorUtil.getColumnIndexOrThrow(cursor, "goods_snapshot_id");
            final int _cursorIndexOfOperationQuantity = CursorUtil.getColumnIndexOrThrow(cursor, "operation_quantity");
            final int _cursorIndexOfAuthorizerId = CursorUtil.getColumnIndexOrThrow(cursor, "authorizer_id");
            final int _cursorIndexOfAuthorizerName = CursorUtil.getColumnIndexOrThrow(cursor, "authorizer_name");
            final int _cursorIndexOfAuthorizationTime = CursorUtil.getColumnIndexOrThrow(cursor, "authorization_time");
            final int _cursorIndexOfOrderAmount = CursorUtil.getColumnIndexOrThrow(cursor, "order_amount");
            final int _cursorIndexOfImpactAmount = CursorUtil.getColumnIndexOrThrow(cursor, "impact_amount");
            final int _cursorIndexOfBeforeAmount = CursorUtil.getColumnIndexOrThrow(cursor, "before_amount");
            final int _cursorIndexOfAfterAmount = CursorUtil.getColumnIndexOrThrow(cursor, "after_amount");
            final int _cursorIndexOfReasonId = CursorUtil.getColumnIndexOrThrow(cursor, "reason_id");
            final int _cursorIndexOfReasonType = CursorUtil.getColumnIndexOrThrow(cursor, "reason_type");
            final int _cursorIndexOfReasonText = CursorUtil.getColumnIndexOrThrow(cursor, "reason_text");
            final int _cursorIndexOfReasonRemark = CursorUtil.getColumnIndexOrThrow(cursor, "reason_remark");
            final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(cursor, "order_type");
            final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(cursor, "settle_time");
            final int _cursorIndexOfBusinessDate = CursorUtil.getColumnIndexOrThrow(cursor, "business_date");
            final int _cursorIndexOfSourceDeskName = CursorUtil.getColumnIndexOrThrow(cursor, "source_desk_name");
            final int _cursorIndexOfTargetDeskName = CursorUtil.getColumnIndexOrThrow(cursor, "target_desk_name");
            // The capacity comes from the row count, so the list does not grow while rows are
            // added.
            final ArrayList<OrderProcessEntity> _result = new ArrayList<OrderProcessEntity>(cursor.getCount());
            while (cursor.moveToNext()) {
                final OrderProcessEntity _item;
                // Arguments follow the entity constructor's order, not the column order. The
                // decimal columns are converted from text by TypeUtils$1.toBigDecimal. Nullable
                // columns pass null for SQL NULL.
                _item = new OrderProcessEntity(
                        cursor.getLong(_cursorIndexOfId),
                        cursor.isNull(_cursorIndexOfRecordId) ? null : cursor.getLong(_cursorIndexOfRecordId),
                        cursor.isNull(_cursorIndexOfProcessType) ? null : cursor.getString(_cursorIndexOfProcessType),
                        cursor.isNull(_cursorIndexOfOperationSource) ? null : cursor.getString(_cursorIndexOfOperationSource),
                        cursor.isNull(_cursorIndexOfCreateBy) ? null : cursor.getString(_cursorIndexOfCreateBy),
                        cursor.isNull(_cursorIndexOfCreateTime) ? null : cursor.getString(_cursorIndexOfCreateTime),
                        cursor.isNull(_cursorIndexOfDescription) ? null : cursor.getString(_cursorIndexOfDescription),
                        cursor.isNull(_cursorIndexOfDeptId) ? null : cursor.getLong(_cursorIndexOfDeptId),
                        cursor.isNull(_cursorIndexOfOrderId) ? null : cursor.getLong(_cursorIndexOfOrderId),
                        cursor.isNull(_cursorIndexOfOperatorId) ? null : cursor.getLong(_cursorIndexOfOperatorId),
                        cursor.isNull(_cursorIndexOfOperatorName) ? null : cursor.getString(_cursorIndexOfOperatorName),
                        cursor.isNull(_cursorIndexOfOrderSn) ? null : cursor.getString(_cursorIndexOfOrderSn),
                        cursor.isNull(_cursorIndexOfGoodsId) ? null : cursor.getLong(_cursorIndexOfGoodsId),
                        cursor.isNull(_cursorIndexOfGoodsSnapshotId) ? null : cursor.getLong(_cursorIndexOfGoodsSnapshotId),
                        TypeUtils$1.toBigDecimal(cursor.isNull(_cursorIndexOfOperationQuantity) ? null : cursor.getString(_cursorIndexOfOperationQuantity)),
                        cursor.isNull(_cursorIndexOfAuthorizerId) ? null : cursor.getLong(_cursorIndexOfAuthorizerId),
                        cursor.isNull(_cursorIndexOfAuthorizerName) ? null : cursor.getString(_cursorIndexOfAuthorizerName),
                        cursor.isNull(_cursorIndexOfAuthorizationTime) ? null : cursor.getString(_cursorIndexOfAuthorizationTime),
                        TypeUtils$1.toBigDecimal(cursor.isNull(_cursorIndexOfOrderAmount) ? null : cursor.getString(_cursorIndexOfOrderAmount)),
                        TypeUtils$1.toBigDecimal(cursor.isNull(_cursorIndexOfImpactAmount) ? null : cursor.getString(_cursorIndexOfImpactAmount)),
                        TypeUtils$1.toBigDecimal(cursor.isNull(_cursorIndexOfBeforeAmount) ? null : cursor.getString(_cursorIndexOfBeforeAmount)),
                        TypeUtils$1.toBigDecimal(cursor.isNull(_cursorIndexOfAfterAmount) ? null : cursor.getString(_cursorIndexOfAfterAmount)),
                        cursor.isNull(_cursorIndexOfReasonId) ? null : cursor.getLong(_cursorIndexOfReasonId),
                        cursor.isNull(_cursorIndexOfReasonType) ? null : cursor.getString(_cursorIndexOfReasonType),
                        cursor.isNull(_cursorIndexOfReasonText) ? null : cursor.getString(_cursorIndexOfReasonText),
                        cursor.isNull(_cursorIndexOfReasonRemark) ? null : cursor.getString(_cursorIndexOfReasonRemark),
                        cursor.isNull(_cursorIndexOfOrderType) ? null : cursor.getString(_cursorIndexOfOrderType),
                        cursor.isNull(_cursorIndexOfSettleTime) ? null : cursor.getString(_cursorIndexOfSettleTime),
                        cursor.isNull(_cursorIndexOfBusinessDate) ? null : cursor.getString(_cursorIndexOfBusinessDate),
                        cursor.isNull(_cursorIndexOfSourceDeskName) ? null : cursor.getString(_cursorIndexOfSourceDeskName),
                        cursor.isNull(_cursorIndexOfTargetDeskName) ? null : cursor.getString(_cursorIndexOfTargetDeskName));
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closes the cursor and returns the query to the pool on every path, including when a
            // column lookup or conversion throws.
            cursor.close();
            statement.release();
        }
    }
}
