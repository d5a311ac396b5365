/*
 * Reads and writes rows of the hold_order table for one department on a Room database. Every
 * method scopes its query or statement by an id plus dept_id. The two lookups map the single
 * matching row, field by field, into a HoldOrderEntity and return null when nothing matches.
 * Writes run inside a database transaction that is committed only once setTransactionSuccessful is
 * reached, so an exception makes endTransaction roll it back. The three adapter objects are built
 * once in the constructor and shared by every call on this instance.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreEntityInsertAdapter;
import com.selvero.xyxpos.core.data.db.TransitionStateStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.order.HoldOrderEntity;

import java.math.BigDecimal;

public final class HoldOrderDao_Impl implements HoldOrderDao {
  /**
   * Database that every query, statement and transaction of this DAO runs against; the adapters
   * receive the same instance in the constructor.
   */
  public final CoreRoomDatabase_Impl __db;

  public final CoreEntityInsertAdapter __insertionAdapterOfHoldOrderEntity;

  public final GoodsUnitDao_Impl$2 __updateAdapterOfHoldOrderEntity;

  /**
   * Holds the statement behind markDeleted; acquire hands out a statement to bind, and release
   * must give it back, which markDeleted does in a finally block.
   */
  public final TransitionStateStatement __preparedStmtOfMarkDeleted;

  public HoldOrderDao_Impl(CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfHoldOrderEntity = new CoreEntityInsertAdapter(this, __db, 26);
    this.__updateAdapterOfHoldOrderEntity = new GoodsUnitDao_Impl$2(this, __db, 17);
    this.__preparedStmtOfMarkDeleted = new TransitionStateStatement(__db, 24);
  }

  @Override
  public final void insert(final HoldOrderEntity order) {
    // The default insert of HoldOrderDao runs inside this transaction, so the writes it makes
    // commit together or, if it throws, are rolled back by endTransaction.
    __db.beginTransaction();
    try {
      HoldOrderDao.super.insert(order);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  public final HoldOrderEntity getById(final long id, final long deptId) {
    // Only rows with is_deleted = 0 match, so a soft-deleted order reads as absent here; LIMIT 1
    // keeps at most one row even if id and dept_id repeat.
    final String _sql = "SELECT * FROM hold_order WHERE is_deleted = 0 AND id = ? AND dept_id = ? LIMIT 1";
    // The statement comes from Room's pool, sized for two arguments, and goes back through release
    // in the finally block; bind indexes 1 and 2 follow the placeholder order, id then dept_id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // Column positions are looked up by name, so the mapping survives column reordering, and
      // getColumnIndexOrThrow throws if the table lacks any of these columns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfTableName = CursorUtil.getColumnIndexOrThrow(_cursor, "table_name");
      final int _cursorIndexOfWaiterName = CursorUtil.getColumnIndexOrThrow(_cursor, "waiter_name");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfItemCount = CursorUtil.getColumnIndexOrThrow(_cursor, "item_count");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final HoldOrderEntity _result;
      // moveToFirst is false on an empty result, which makes the method return null rather than
      // throw.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDeptId;
        // Nullable columns are checked with isNull first so that SQL NULL maps to a Java null
        // instead of a primitive default; id, is_deleted and deleted_at are read without that
        // check.
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpTableName;
        if (_cursor.isNull(_cursorIndexOfTableName)) {
          _tmpTableName = null;
        } else {
          _tmpTableName = _cursor.getString(_cursorIndexOfTableName);
        }
        final String _tmpWaiterName;
        if (_cursor.isNull(_cursorIndexOfWaiterName)) {
          _tmpWaiterName = null;
        } else {
          _tmpWaiterName = _cursor.getString(_cursorIndexOfWaiterName);
        }
        final BigDecimal _tmpTotalAmount;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        // The total is read as text and passed, possibly null, to TypeUtils$1.toBigDecimal, which
        // produces the BigDecimal field.
        _tmpTotalAmount = TypeUtils$1.toBigDecimal(_tmp);
        final Integer _tmpItemCount;
        if (_cursor.isNull(_cursorIndexOfItemCount)) {
          _tmpItemCount = null;
        } else {
          _tmpItemCount = _cursor.getInt(_cursorIndexOfItemCount);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final boolean _tmpIsDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeleted);
        // The stored integer becomes a boolean by a nonzero test: 0 gives false, and 1 or any
        // other nonzero value gives true.
        _tmpIsDeleted = _tmp_1 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _result = new HoldOrderEntity(_tmpId,_tmpDeptId,_tmpOrderType,_tmpTableName,_tmpWaiterName,_tmpTotalAmount,_tmpItemCount,_tmpRemark,_tmpCreateTime,_tmpIsDeleted,_tmpDeletedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled statement happen on every path, including when
      // mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public final HoldOrderEntity getIncludingDeleted(final Long id, final long deptId) {
    // Unlike getById there is no is_deleted filter, so soft-deleted rows are returned too, with
    // isDeleted true.
    final String _sql = "SELECT * FROM hold_order WHERE id = ? AND dept_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null id is bound as SQL NULL; since id = NULL is never true in SQLite, that lookup finds
    // no row and the method returns null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, id);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfTableName = CursorUtil.getColumnIndexOrThrow(_cursor, "table_name");
      final int _cursorIndexOfWaiterName = CursorUtil.getColumnIndexOrThrow(_cursor, "waiter_name");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfItemCount = CursorUtil.getColumnIndexOrThrow(_cursor, "item_count");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final HoldOrderEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpTableName;
        if (_cursor.isNull(_cursorIndexOfTableName)) {
          _tmpTableName = null;
        } else {
          _tmpTableName = _cursor.getString(_cursorIndexOfTableName);
        }
        final String _tmpWaiterName;
        if (_cursor.isNull(_cursorIndexOfWaiterName)) {
          _tmpWaiterName = null;
        } else {
          _tmpWaiterName = _cursor.getString(_cursorIndexOfWaiterName);
        }
        final BigDecimal _tmpTotalAmount;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        _tmpTotalAmount = TypeUtils$1.toBigDecimal(_tmp);
        final Integer _tmpItemCount;
        if (_cursor.isNull(_cursorIndexOfItemCount)) {
          _tmpItemCount = null;
        } else {
          _tmpItemCount = _cursor.getInt(_cursorIndexOfItemCount);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final boolean _tmpIsDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_1 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        _result = new HoldOrderEntity(_tmpId,_tmpDeptId,_tmpOrderType,_tmpTableName,_tmpWaiterName,_tmpTotalAmount,_tmpItemCount,_tmpRemark,_tmpCreateTime,_tmpIsDeleted,_tmpDeletedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Runs the prepared statement with deleteTime, id and deptId bound at positions 1, 2 and 3 in
   * that order, so they must line up with the statement's placeholders, and returns the row count
   * that executeUpdateDelete reports.
   */
  public final int markDeleted(final long id, final long deptId, final long deleteTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDeleted.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, deleteTime);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, deptId);
    // The outer finally returns the statement to its holder even when the transaction or the
    // execute throws; the inner one ends the transaction, rolling back unless
    // setTransactionSuccessful was reached.
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMarkDeleted.release(_stmt);
    }
  }

  @Override
  public final long insertRows(final HoldOrderEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfHoldOrderEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public final int updateRows(final HoldOrderEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final int _total = __updateAdapterOfHoldOrderEntity.handle(entity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }
}
