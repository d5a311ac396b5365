/*
 * Stores and reads order_payment_transaction rows through Room on the CoreRoomDatabase_Impl given
 * to the constructor. insert and update each hand the entity to an adapter inside a transaction of
 * their own. The four readers bind their arguments into a pooled RoomSQLiteQuery and always filter
 * by dept_id. They turn each cursor row into an OrderPaymentTransactionEntity, then close the
 * cursor and release the query in a finally block. Every column is read behind an isNull check, so
 * any entity field may be null. getById returns one entity or null, while the list readers return
 * an ArrayList in their ORDER BY order that is empty, not null, when nothing matches.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.order.OrderPaymentTransactionEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;

import java.util.ArrayList;
import java.util.List;

public final class OrderPaymentTransactionDao_Impl implements OrderPaymentTransactionDao {
    /**
     * The one database every method asserts on, queries and opens transactions against.
     */
    public final CoreRoomDatabase_Impl __db;

    /**
     * Insert path: insert hands each entity to this adapter inside its own transaction.
     */
    public final SyncLedgerInsertionAdapter __insertionAdapterOfOrderPaymentTransactionEntity;

    /**
     * Update path: update passes each entity to this adapter's handle inside its own transaction.
     */
    public final EntityBindingAdapter __updateAdapterOfOrderPaymentTransactionEntity;

    public final ShopInfoStatement __preparedStmtOfDeleteByPaymentId;

    /**
     * Builds the adapters and statement helpers once per DAO; the database reference is the only
     * state taken from the caller.
     */
    public OrderPaymentTransactionDao_Impl(final CoreRoomDatabase_Impl database) {
        this.__db = database;
        __insertionAdapterOfOrderPaymentTransactionEntity = new SyncLedgerInsertionAdapter(database, 9);
        new EntityBindingAdapter(database, 6);
        __updateAdapterOfOrderPaymentTransactionEntity = new EntityBindingAdapter(database, 7);
        __preparedStmtOfDeleteByPaymentId = new ShopInfoStatement(database, 11);
    }

    /**
     * Commits only if the adapter returns normally; a throw skips setTransactionSuccessful, so
     * endTransaction rolls the insert back.
     */
    public final void insert(final OrderPaymentTransactionEntity entity) {
        // Room's check that this blocking call is not made from inside a suspending transaction;
        // it runs before beginTransaction, so a misuse fails before any transaction is opened.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfOrderPaymentTransactionEntity.insert(entity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Same transaction shape as insert: the change becomes permanent only when handle returns
     * without throwing.
     */
    public final void update(final OrderPaymentTransactionEntity entity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfOrderPaymentTransactionEntity.handle(entity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Returns the row with this id in this dept, or null; an id that exists only under another
     * dept_id also yields null.
     */
    public final OrderPaymentTransactionEntity getById(final Long id, final long deptId) {
        final String _sql = "SELECT * FROM order_payment_transaction WHERE id = ? AND dept_id = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // id is unboxed for bindLong, so a null id throws NullPointerException before the query
        // runs, whereas getByPaymentId binds NULL for a null argument.
        _statement.bindLong(_argIndex, id);
        _argIndex = 2;
        _statement.bindLong(_argIndex, deptId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = __db.query(_statement, null);
        try {
            // Each index is resolved once per query, not once per row; getColumnIndexOrThrow
            // throws if the result lacks the named column.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPaymentId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_id");
            final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_id");
            final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
            final int _cursorIndexOfTransactionState = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_state");
            final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
            final int _cursorIndexOfCodeUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "code_url");
            final int _cursorIndexOfPayAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_app_name");
            final int _cursorIndexOfCallbackMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "callback_msg");
            final int _cursorIndexOfActualFee = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_fee");
            final int _cursorIndexOfTotalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "total_fee");
            final int _cursorIndexOfSubMchId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_mch_id");
            final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
            final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
            final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
            final OrderPaymentTransactionEntity _result;
            // LIMIT 1 leaves at most one row, and a false moveToFirst means no match, so the
            // method returns null.
            if (_cursor.moveToFirst()) {
                final Long _tmpId;
                // Each column gets an isNull check before its getter, so a stored NULL becomes a
                // Java null in the entity.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                final Long _tmpPaymentId;
                if (_cursor.isNull(_cursorIndexOfPaymentId)) {
                    _tmpPaymentId = null;
                } else {
                    _tmpPaymentId = _cursor.getLong(_cursorIndexOfPaymentId);
                }
                final String _tmpTransactionId;
                if (_cursor.isNull(_cursorIndexOfTransactionId)) {
                    _tmpTransactionId = null;
                } else {
                    _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
                }
                final String _tmpChannel;
                if (_cursor.isNull(_cursorIndexOfChannel)) {
                    _tmpChannel = null;
                } else {
                    _tmpChannel = _cursor.getString(_cursorIndexOfChannel);
                }
                final String _tmpTransactionState;
                if (_cursor.isNull(_cursorIndexOfTransactionState)) {
                    _tmpTransactionState = null;
                } else {
                    _tmpTransactionState = _cursor.getString(_cursorIndexOfTransactionState);
                }
                final String _tmpPayStatus;
                if (_cursor.isNull(_cursorIndexOfPayStatus)) {
                    _tmpPayStatus = null;
                } else {
                    _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
                }
                final String _tmpCodeUrl;
                if (_cursor.isNull(_cursorIndexOfCodeUrl)) {
                    _tmpCodeUrl = null;
                } else {
                    _tmpCodeUrl = _cursor.getString(_cursorIndexOfCodeUrl);
                }
                final String _tmpPayAppName;
                if (_cursor.isNull(_cursorIndexOfPayAppName)) {
                    _tmpPayAppName = null;
                } else {
                    _tmpPayAppName = _cursor.getString(_cursorIndexOfPayAppName);
                }
                final String _tmpCallbackMsg;
                if (_cursor.isNull(_cursorIndexOfCallbackMsg)) {
                    _tmpCallbackMsg = null;
                } else {
                    _tmpCallbackMsg = _cursor.getString(_cursorIndexOfCallbackMsg);
                }
                // The fee columns are read as whole numbers with getLong; a NULL fee stays null
                // and can be told apart from a fee of 0.
                final Long _tmpActualFee;
                if (_cursor.isNull(_cursorIndexOfActualFee)) {
                    _tmpActualFee = null;
                } else {
                    _tmpActualFee = _cursor.getLong(_cursorIndexOfActualFee);
                }
                final Long _tmpTotalFee;
                if (_cursor.isNull(_cursorIndexOfTotalFee)) {
                    _tmpTotalFee = null;
                } else {
                    _tmpTotalFee = _cursor.getLong(_cursorIndexOfTotalFee);
                }
                final String _tmpSubMchId;
                if (_cursor.isNull(_cursorIndexOfSubMchId)) {
                    _tmpSubMchId = null;
                } else {
                    _tmpSubMchId = _cursor.getString(_cursorIndexOfSubMchId);
                }
                // create_time and update_time are kept as strings; the list queries sort on
                // create_time as stored text.
                final String _tmpCreateTime;
                if (_cursor.isNull(_cursorIndexOfCreateTime)) {
                    _tmpCreateTime = null;
                } else {
                    _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
                }
                final String _tmpUpdateTime;
                if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
                    _tmpUpdateTime = null;
                } else {
                    _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
                }
                final Long _tmpDeptId;
                if (_cursor.isNull(_cursorIndexOfDeptId)) {
                    _tmpDeptId = null;
                } else {
                    _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
                }
                // Arguments follow the order of the reads above, and the constructor is
                // positional, so swapping two values of the same type compiles and silently swaps
                // those fields.
                _result = new OrderPaymentTransactionEntity(_tmpId,_tmpPaymentId,_tmpTransactionId,_tmpChannel,_tmpTransactionState,_tmpPayStatus,_tmpCodeUrl,_tmpPayAppName,_tmpCallbackMsg,_tmpActualFee,_tmpTotalFee,_tmpSubMchId,_tmpCreateTime,_tmpUpdateTime,_tmpDeptId);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Runs on both the found and the not-found path and on exceptions; the released query
            // goes back to Room's pool and must not be reused here.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns every transaction of the listed payments within the dept; a payment id with no rows
     * contributes nothing, and an empty list of ids still queries with only the dept filter.
     */
    public final ArrayList<OrderPaymentTransactionEntity> getByPaymentIds(final long deptId, final List<Long> paymentIds) {
        // Built at run time because the number of placeholders follows the list size.
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("SELECT * FROM order_payment_transaction WHERE payment_id IN (");
        final int _inputSize = paymentIds.size();
        // Example: paymentIds [7, 9] produce payment_id IN (?,?) AND dept_id = ?, binding 7 at 1,
        // 9 at 2 and deptId at 3.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") AND dept_id = ");
        _stringBuilder.append("?");
        // Rows come grouped by payment_id ascending; within a payment they are ordered by
        // create_time text, and id breaks ties between equal times.
        _stringBuilder.append(" ORDER BY payment_id ASC, create_time ASC, id ASC");
        final String _sql = _stringBuilder.toString();
        // One slot per list element plus one for deptId; for two ids this is 3.
        final int _argCount = 1 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (Long _item : paymentIds) {
            // A null element binds NULL, which never equals a payment_id, so it matches no row.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        // deptId always takes the slot after the last list element, whatever the list size.
        _argIndex = 1 + _inputSize;
        _statement.bindLong(_argIndex, deptId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = __db.query(_statement, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPaymentId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_id");
            final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_id");
            final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
            final int _cursorIndexOfTransactionState = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_state");
            final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
            final int _cursorIndexOfCodeUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "code_url");
            final int _cursorIndexOfPayAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_app_name");
            final int _cursorIndexOfCallbackMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "callback_msg");
            final int _cursorIndexOfActualFee = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_fee");
            final int _cursorIndexOfTotalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "total_fee");
            final int _cursorIndexOfSubMchId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_mch_id");
            final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
            final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
            final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
            // Pre-sized to the cursor's row count so the list does not grow while it is filled.
            final ArrayList<OrderPaymentTransactionEntity> _result = new ArrayList<OrderPaymentTransactionEntity>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits every row exactly once,
            // the first included.
            while (_cursor.moveToNext()) {
                final OrderPaymentTransactionEntity _item_1;
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                final Long _tmpPaymentId;
                if (_cursor.isNull(_cursorIndexOfPaymentId)) {
                    _tmpPaymentId = null;
                } else {
                    _tmpPaymentId = _cursor.getLong(_cursorIndexOfPaymentId);
                }
                final String _tmpTransactionId;
                if (_cursor.isNull(_cursorIndexOfTransactionId)) {
                    _tmpTransactionId = null;
                } else {
                    _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
                }
                final String _tmpChannel;
                if (_cursor.isNull(_cursorIndexOfChannel)) {
                    _tmpChannel = null;
                } else {
                    _tmpChannel = _cursor.getString(_cursorIndexOfChannel);
                }
                final String _tmpTransactionState;
                if (_cursor.isNull(_cursorIndexOfTransactionState)) {
                    _tmpTransactionState = null;
                } else {
                    _tmpTransactionState = _cursor.getString(_cursorIndexOfTransactionState);
                }
                final String _tmpPayStatus;
                if (_cursor.isNull(_cursorIndexOfPayStatus)) {
                    _tmpPayStatus = null;
                } else {
                    _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
                }
                final String _tmpCodeUrl;
                if (_cursor.isNull(_cursorIndexOfCodeUrl)) {
                    _tmpCodeUrl = null;
                } else {
                    _tmpCodeUrl = _cursor.getString(_cursorIndexOfCodeUrl);
                }
                final String _tmpPayAppName;
                if (_cursor.isNull(_cursorIndexOfPayAppName)) {
                    _tmpPayAppName = null;
                } else {
                    _tmpPayAppName = _cursor.getString(_cursorIndexOfPayAppName);
                }
                final String _tmpCallbackMsg;
                if (_cursor.isNull(_cursorIndexOfCallbackMsg)) {
                    _tmpCallbackMsg = null;
                } else {
                    _tmpCallbackMsg = _cursor.getString(_cursorIndexOfCallbackMsg);
                }
                final Long _tmpActualFee;
                if (_cursor.isNull(_cursorIndexOfActualFee)) {
                    _tmpActualFee = null;
                } else {
                    _tmpActualFee = _cursor.getLong(_cursorIndexOfActualFee);
                }
                final Long _tmpTotalFee;
                if (_cursor.isNull(_cursorIndexOfTotalFee)) {
                    _tmpTotalFee = null;
                } else {
                    _tmpTotalFee = _cursor.getLong(_cursorIndexOfTotalFee);
                }
                final String _tmpSubMchId;
                if (_cursor.isNull(_cursorIndexOfSubMchId)) {
                    _tmpSubMchId = null;
                } else {
                    _tmpSubMchId = _cursor.getString(_cursorIndexOfSubMchId);
                }
                final String _tmpCreateTime;
                if (_cursor.isNull(_cursorIndexOfCreateTime)) {
                    _tmpCreateTime = null;
                } else {
                    _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
                }
                final String _tmpUpdateTime;
                if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
                    _tmpUpdateTime = null;
                } else {
                    _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
                }
                final Long _tmpDeptId;
                if (_cursor.isNull(_cursorIndexOfDeptId)) {
                    _tmpDeptId = null;
                } else {
                    _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
                }
                // One new entity per row, built positionally in the same order as the single-row
                // reader.
                _item_1 = new OrderPaymentTransactionEntity(_tmpId,_tmpPaymentId,_tmpTransactionId,_tmpChannel,_tmpTransactionState,_tmpPayStatus,_tmpCodeUrl,_tmpPayAppName,_tmpCallbackMsg,_tmpActualFee,_tmpTotalFee,_tmpSubMchId,_tmpCreateTime,_tmpUpdateTime,_tmpDeptId);
                _result.add(_item_1);
            }
            // Empty when no row matched; the caller never receives null from this method.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns all rows sharing one transaction_id in the dept, in ascending id order.
     */
    public final ArrayList<OrderPaymentTransactionEntity> getByTransactionId(final long deptId, final String transactionId) {
        final String _sql = "SELECT * FROM order_payment_transaction WHERE transaction_id = ? AND dept_id = ? ORDER BY id ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // A null transactionId binds NULL, and transaction_id = NULL is never true in SQL, so the
        // result is an empty list.
        if (transactionId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, transactionId);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, deptId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = __db.query(_statement, null);
        try {
            // The same fifteen columns as the other readers, resolved once before the loop.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPaymentId = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_id");
            final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_id");
            final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
            final int _cursorIndexOfTransactionState = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_state");
            final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
            final int _cursorIndexOfCodeUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "code_url");
            final int _cursorIndexOfPayAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_app_name");
            final int _cursorIndexOfCallbackMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "callback_msg");
            final int _cursorIndexOfActualFee = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_fee");
            final int _cursorIndexOfTotalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "total_fee");
            final int _cursorIndexOfSubMchId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_mch_id");
            final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
            final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
            final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
            // Pre-sized from getCount, like the other list readers.
            final ArrayList<OrderPaymentTransactionEntity> _result = new ArrayList<OrderPaymentTransactionEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final OrderPaymentTransactionEntity _item;
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                final Long _tmpPaymentId;
                if (_cursor.isNull(_cursorIndexOfPaymentId)) {
                    _tmpPaymentId = null;
                } else {
                    _tmpPaymentId = _cursor.getLong(_cursorIndexOfPaymentId);
                }
                final String _tmpTransactionId;
                if (_cursor.isNull(_cursorIndexOfTransactionId)) {
                    _tmpTransactionId = null;
                } else {
                    _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
                }
                final String _tmpChannel;
                if (_cursor.isNull(_cursorIndexOfChannel)) {
                    _tmpChannel = null;
                } else {
                    _tmpChannel = _cursor.getString(_cursorIndexOfChannel);
                }
                final String _tmpTransactionState;
                if (_cursor.isNull(_cursorIndexOfTransactionState)) {
                    _tmpTransactionState = null;
                } else {
                    _tmpTransactionState = _cursor.getString(_cursorIndexOfTransactionState);
                }
                final String _tmpPayStatus;
                if (_cursor.isNull(_cursorIndexOfPayStatus)) {
                    _tmpPayStatus = null;
                } else {
                    _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
                }
                final String _tmpCodeUrl;
                if (_cursor.isNull(_cursorIndexOfCodeUrl)) {
                    _tmpCodeUrl = null;
                } else {
                    _tmpCodeUrl = _cursor.getString(_cursorIndexOfCodeUrl);
                }
                final String _tmpPayAppName;
                if (_cursor.isNull(_cursorIndexOfPayAppName)) {
                    _tmpPayAppName = null;
                } else {
                    _tmpPayAppName = _cursor.getString(_cursorIndexOfPayAppName);
                }
                final String _tmpCallbackMsg;
                if (_cursor.isNull(_cursorIndexOfCallbackMsg)) {
                    _tmpCallbackMsg = null;
                } else {
                    _tmpCallbackMsg = _cursor.getString(_cursorIndexOfCallbackMsg);
                }
                final Long _tmpActualFee;
                if (_cursor.isNull(_cursorIndexOfActualFee)) {
                    _tmpActualFee = null;
                } else {
                    _tmpActualFee = _cursor.getLong(_cursorIndexOfActualFee);
                }
                final Long _tmpTotalFee;
                if (_cursor.isNull(_cursorIndexOfTotalFee)) {
                    _tmpTotalFee = null;
                } else {
                    _tmpTotalFee = _cursor.getLong(_cursorIndexOfTotalFee);
                }
                final String _tmpSubMchId;
                if (_cursor.isNull(_cursorIndexOfSubMchId)) {
                    _tmpSubMchId = null;
                } else {
                    _tmpSubMchId = _cursor.getString(_cursorIndexOfSubMchId);
                }
                final String _tmpCreateTime;
                if (_cursor.isNull(_cursorIndexOfCreateTime)) {
                    _tmpCreateTime = null;
                } else {
                    _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
                }
                final String _tmpUpdateTime;
                if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
                    _tmpUpdateTime = null;
                } else {
                    _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
                }
                final Long _tmpDeptId;
                if (_cursor.isNull(_cursorIndexOfDeptId)) {
                    _tmpDeptId = null;
                } else {
                    _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
                }
                _item = new OrderPaymentTransactionEntity(_tmpId,_tmpPaymentId,_tmpTransactionId,_tmpChannel,_tmpTransactionState,_tmpPayStatus,_tmpCodeUrl,_tmpPayAppName,_tmpCallbackMsg,_tmpActualFee,_tmpTotalFee,_tmpSubMchId,_tmpCreateTime,_tmpUpdateTime,_tmpDeptId);
                // Rows are appended in cursor order, which the ORDER BY id ASC fixes.
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs even if mapping a row throws, so the cursor never outlives the call.
            _cursor.close();
            _statement.release();
        }
    }

  /**
   * Returns one payment's transactions in the dept, ordered by create_time text with id breaking
   * ties; unlike the other readers it maps rows through __entityFromCursor.
   */
  @Override
  public List<OrderPaymentTransactionEntity> getByPaymentId(final Long paymentId, final long deptId) {
    final String _sql = "SELECT * FROM order_payment_transaction WHERE payment_id = ? AND dept_id = ? ORDER BY create_time ASC, id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // A null paymentId binds NULL, which no row's payment_id equals, so the result is empty rather
    // than an exception as in getById.
    if (paymentId == null) { _statement.bindNull(1); } else { _statement.bindLong(1, paymentId); }
    _statement.bindLong(2, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // The declared type is List, but the object returned is an ArrayList sized from getCount.
      final List<OrderPaymentTransactionEntity> _result = new ArrayList<OrderPaymentTransactionEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // The helper reads whatever row the cursor is on, so it is called only after moveToNext
        // has succeeded.
        _result.add(__entityFromCursor(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Maps the cursor's current row to an entity, resolving all fifteen column indexes by name on
   * every call; for four rows that is 60 lookups, against 15 per query in the inline readers. A
   * missing column makes getColumnIndexOrThrow throw, and the cursor's position is neither moved
   * nor checked here.
   */
  static OrderPaymentTransactionEntity __entityFromCursor(final Cursor _cursor) {
    final Long _tmp0;
    {
      // Each braced block gives its own _i, so the same name serves every column without clashing.
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // A NULL id yields null; any other value is read as a long and boxed.
      _tmp0 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final Long _tmp1;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_id");
      _tmp1 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final String _tmp2;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_id");
      _tmp2 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp3;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
      _tmp3 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp4;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_state");
      _tmp4 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp5;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
      _tmp5 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp6;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "code_url");
      _tmp6 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp7;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_app_name");
      _tmp7 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp8;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "callback_msg");
      _tmp8 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Long _tmp9;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_fee");
      // A missing total_fee stays null rather than defaulting to 0, as in the inline readers.
      _tmp9 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final Long _tmp10;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "total_fee");
      _tmp10 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final String _tmp11;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_mch_id");
      _tmp11 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp12;
    {
      // Read as text, matching the string sort the queries apply to create_time.
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      _tmp12 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp13;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      _tmp13 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Long _tmp14;
    {
      // dept_id is read back as a nullable Long even though every caller's query already matched
      // it against deptId.
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      _tmp14 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    // Fifteen values in the same positional order as the inline readers, so both mapping paths
    // build identical entities from the same row.
    return new OrderPaymentTransactionEntity(_tmp0, _tmp1, _tmp2, _tmp3, _tmp4, _tmp5, _tmp6, _tmp7, _tmp8, _tmp9, _tmp10, _tmp11, _tmp12, _tmp13, _tmp14);
  }
}
