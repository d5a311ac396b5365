/*
 * Reads, soft-deletes and conditionally updates rows of order_approval_continuation through the
 * CoreRoomDatabase_Impl handed to the constructor, with the lookup, the delete and the transition
 * each limited to one shop_id. getByDetailId maps at most one row whose is_deleted is 0 into an
 * OrderApprovalContinuationEntity. markDeletedByOrderIds flags rows as deleted and stamps
 * deleted_at rather than removing them, which hides them from that lookup. Every write runs
 * between beginTransaction and endTransaction and calls setTransactionSuccessful only after its
 * statement returns, so a throw rolls the write back. transitionState reuses one prepared
 * statement across calls, while markDeletedByOrderIds compiles a new one each time because its SQL
 * text grows with the list.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.TransitionStateStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.order.OrderApprovalContinuationEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;

import java.util.List;

public final class OrderApprovalContinuationDao_Impl implements OrderApprovalContinuationDao {
    /**
     * The one database every method queries, compiles statements on and opens transactions
     * against.
     */
    public final CoreRoomDatabase_Impl __db;

    public final SyncLedgerInsertionAdapter __insertionAdapterOfOrderApprovalContinuationEntity;

    /**
     * Holds the statement that transitionState binds and runs; each acquire there is matched by a
     * release in an outer finally.
     */
    public final TransitionStateStatement __preparedStmtOfTransitionState;

    public OrderApprovalContinuationDao_Impl(final CoreRoomDatabase_Impl database) {
        this.__db = database;
        __insertionAdapterOfOrderApprovalContinuationEntity = new SyncLedgerInsertionAdapter(database, 1);
        __preparedStmtOfTransitionState = new TransitionStateStatement(database, 27);
    }

    /**
     * Returns the live row for this detail in this shop, or null if there is none; with LIMIT 1
     * and no ORDER BY, SQLite decides which row wins among duplicate live rows.
     */
    public final OrderApprovalContinuationEntity getByDetailId(final long detailId, final long shopId) {
        final String _sql = "SELECT * FROM order_approval_continuation WHERE detail_id = ? AND shop_id = ? AND is_deleted = 0 LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, detailId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, shopId);
        // Room's check that this blocking call is not made from inside a suspending transaction;
        // it runs before the query touches the database.
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = __db.query(_statement, null);
        try {
            // Indexes are looked up by name once per call; getColumnIndexOrThrow throws if the
            // table lacks a column, so a renamed column fails here instead of mapping the wrong
            // data.
            final int _cursorIndexOfDetailId = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_id");
            final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
            final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
            final int _cursorIndexOfActionType = CursorUtil.getColumnIndexOrThrow(_cursor, "action_type");
            final int _cursorIndexOfContextJson = CursorUtil.getColumnIndexOrThrow(_cursor, "context_json");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
            final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
            final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
            final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
            final OrderApprovalContinuationEntity _result;
            if (_cursor.moveToFirst()) {
                // The numeric columns are read with no null check; only action_type, context_json
                // and state are mapped to Java null.
                final long _tmpDetailId;
                _tmpDetailId = _cursor.getLong(_cursorIndexOfDetailId);
                final long _tmpShopId;
                _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
                final long _tmpOrderId;
                _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
                final String _tmpActionType;
                if (_cursor.isNull(_cursorIndexOfActionType)) {
                    _tmpActionType = null;
                } else {
                    _tmpActionType = _cursor.getString(_cursorIndexOfActionType);
                }
                final String _tmpContextJson;
                if (_cursor.isNull(_cursorIndexOfContextJson)) {
                    _tmpContextJson = null;
                } else {
                    _tmpContextJson = _cursor.getString(_cursorIndexOfContextJson);
                }
                final String _tmpState;
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _tmpState = null;
                } else {
                    _tmpState = _cursor.getString(_cursorIndexOfState);
                }
                final long _tmpCreatedAt;
                _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                final long _tmpUpdatedAt;
                _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                final boolean _tmpIsDeleted;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
                // Any nonzero flag becomes true, but the WHERE clause admits only is_deleted = 0,
                // so an entity returned here always carries false.
                _tmpIsDeleted = _tmp != 0;
                final long _tmpDeletedAt;
                _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
                _result = new OrderApprovalContinuationEntity(_tmpDetailId,_tmpShopId,_tmpOrderId,_tmpActionType,_tmpContextJson,_tmpState,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsDeleted,_tmpDeletedAt);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Runs on every exit; release hands the query object back to Room's pool, so
            // _statement must not be used after this.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public final void upsert(final OrderApprovalContinuationEntity entity) {
        // Wraps the interface's default upsert in one transaction, so all of its reads and writes
        // commit together or, if it throws, none do.
        __db.beginTransaction();
        try {
            OrderApprovalContinuationDao.super.upsert(entity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Soft-deletes every live row of the listed orders in this shop and returns how many rows
     * changed; rows already flagged are excluded by is_deleted = 0, so repeating the call with the
     * same list returns 0.
     */
    public final int markDeletedByOrderIds(final long shopId, final List<Long> orderIds) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = new StringBuilder();
        // strftime('%s','now') yields whole seconds as text; the CAST and the multiplication turn
        // that into milliseconds, so 12 seconds is stored as 12000 and the last three digits are
        // always 000.
        _stringBuilder.append("UPDATE order_approval_continuation SET is_deleted = 1, deleted_at = CAST(strftime('%s','now') AS INTEGER) * 1000 WHERE order_id IN (");
        final int _inputSize = orderIds.size();
        // One ? per element: three order ids give IN (?,?,?) and put shopId at index 4, while an
        // empty list adds no placeholders and shopId lands at index 1.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") AND shop_id = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND is_deleted = 0");
        final String _sql = _stringBuilder.toString();
        // Compiled fresh on each call because the SQL text depends on the list size; it is closed
        // in the finally below.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (Long _item : orderIds) {
            // A null element binds NULL, and order_id compared with NULL is never true, so that
            // element matches no row.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        _argIndex = 1 + _inputSize;
        _stmt.bindLong(_argIndex, shopId);
        __db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            // The statement is closed only after the transaction has ended; an IOException from
            // close is dropped, so the count already returned or an exception already thrown still
            // stands.
            try {
                _stmt.close();
            } catch (java.io.IOException ignored) {
            }
        }
    }

    /**
     * The compare-and-set of statement 27: binds the new state and time, then the detail, shop,
     * expected state and expected context_json, in the statement's order. A null expected context
     * is bound as NULL, which matches no row.
     */
    @Override
    public final int transitionState(final String state, final long updatedAt, final long detailId, final long shopId, final String expectedState, final String expectedContextJson) {
        __db.assertNotSuspendingTransaction();
        // Acquired before binding; the six bindings below overwrite whatever a previous call left
        // in the shared statement.
        final SupportSQLiteStatement _stmt = __preparedStmtOfTransitionState.acquire();
        int _argIndex = 1;
        if (state == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, state);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, detailId);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, shopId);
        _argIndex = 5;
        if (expectedState == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, expectedState);
        }
        _argIndex = 6;
        if (expectedContextJson == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, expectedContextJson);
        }
        // The outer try makes the release happen even if beginTransaction or the update throws,
        // and it runs only after endTransaction.
        try {
            __db.beginTransaction();
            try {
                // The number of rows the update changed; 0 means it changed no row.
                final int _result = _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfTransitionState.release(_stmt);
        }
    }
}
