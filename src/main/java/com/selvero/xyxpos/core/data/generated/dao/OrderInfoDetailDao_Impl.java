/*
 * Stores and reads order_info_detail rows for one department at a time, turning each result row
 * into an OrderInfoDetailEntity. Writes go through a shared insertion adapter or a reusable
 * prepared statement, and each write runs in its own transaction that commits only when the write
 * returns normally. Most reads hide any detail whose parent order_info row in the same department
 * has is_deleted = 1, but getByIdForPublication still returns such a detail once a
 * void-confirmation key for its order exists in core_key_value. isApprovalTerminalPublished reads
 * a core_key_value marker keyed by deptId and detail id, and counts it only while its value
 * matches the detail's current status; for CANCEL the value must also carry the parent order's
 * revision. markApprovalTerminalPublished and clearApprovalTerminalPublished run prepared
 * statements bound with the same deptId and detail id.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Every public method asks Room to check that it is not being called from inside a suspending
 * transaction before it runs anything on __db. Every read closes its cursor and releases its query
 * object in a finally block, so a throwing mapper leaks neither.
 */
public final class OrderInfoDetailDao_Impl implements OrderInfoDetailDao {
  /**
   * Database every read and write in this DAO goes through; transactions are begun and ended on
   * it, and every query is executed by it.
   */
  public final CoreRoomDatabase_Impl __db;

  /**
   * Adapter that writes an OrderInfoDetailEntity; insert and insertAll call it only inside a
   * transaction begun on __db.
   */
  public final SyncLedgerInsertionAdapter __insertionAdapterOfOrderInfoDetailEntity;

  /**
   * Holder for the statement run by deleteByOrderId; each call acquires it, binds fresh arguments
   * and releases it in a finally block, even when execution throws.
   */
  public final ShopInfoStatement __preparedStmtOfDeleteByOrderId;

  /**
   * Statement holder used by clearApprovalTerminalPublished, bound with deptId first and then
   * detailId.
   */
  public final ShopInfoStatement __preparedStmtOfClearApprovalTerminalPublished;

  public final ShopInfoStatement __preparedStmtOfResolvePendingApproval;

  /**
   * Statement holder used by markApprovalTerminalPublished; it takes seven positional arguments,
   * all bound in that method.
   */
  public final ShopInfoStatement __preparedStmtOfMarkApprovalTerminalPublished;

  /**
   * Builds the insertion adapter and the statement holders once per DAO, each with __db and its
   * own int argument, so later calls reuse them rather than rebuilding them.
   */
  public OrderInfoDetailDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfOrderInfoDetailEntity = new SyncLedgerInsertionAdapter(__db, 6);
    new GoodsUnitDao_Impl$2(__db, 29);
    new EntityBindingAdapter(__db, 1);
    this.__preparedStmtOfDeleteByOrderId = new ShopInfoStatement(__db, 5);
    this.__preparedStmtOfClearApprovalTerminalPublished = new ShopInfoStatement(__db, 6);
    this.__preparedStmtOfResolvePendingApproval = new ShopInfoStatement(__db, 7);
    this.__preparedStmtOfMarkApprovalTerminalPublished = new ShopInfoStatement(__db, 8);
  }

  /**
   * Inserts one detail inside its own transaction. If the adapter throws, endTransaction runs
   * without the success flag, so this call keeps nothing and the exception reaches the caller.
   */
  @Override
  public void insert(final OrderInfoDetailEntity detail) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOrderInfoDetailEntity.insert(detail);
      // Reached only when the insert returned normally; setting the flag here makes endTransaction
      // below commit instead of rolling back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on both paths: after success it commits, and after an exception it rolls back. Either
      // way it closes the transaction begun above.
      __db.endTransaction();
    }
  }

  /**
   * Inserts the whole list in one transaction, so a failure on any element also rolls back the
   * elements this call already wrote. An empty list begins and commits a transaction that writes
   * nothing.
   */
  @Override
  public void insertAll(final List<OrderInfoDetailEntity> details) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOrderInfoDetailEntity.insert(details);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the delete statement with orderId at position 1 and deptId at position 2. The count
   * returned by executeUpdateDelete is dropped, so a call that affects no row is not an error.
   */
  @Override
  public void deleteByOrderId(final long orderId, final long deptId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOrderId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, orderId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, deptId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction in the same finally block, so the holder gets its statement
      // back whether the delete succeeded or threw.
      __preparedStmtOfDeleteByOrderId.release(_stmt);
    }
  }

  /**
   * Returns the detail with this id in this department, or null when no row matches or its parent
   * order_info row in the same department has is_deleted = 1. A parent that is missing altogether
   * does not hide the detail, because NOT EXISTS is then true.
   */
  @Override
  public OrderInfoDetailEntity getById(final Long id, final long deptId) {
    // LIMIT 1 caps the result at one row, and moveToFirst below reads only that row.
    final String _sql = "SELECT * FROM order_info_detail WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_info_detail.order_id AND parent.dept_id = order_info_detail.dept_id AND parent.is_deleted = 1) AND id = ? AND dept_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // bindLong takes a primitive long, so the boxed id is unboxed here; a null id throws
    // NullPointerException before any query runs.
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    // The second argument null passes no cancellation signal, so once the query starts it runs to
    // completion.
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // Column positions are looked up by name once, before any row is read. getColumnIndexOrThrow
      // throws IllegalArgumentException when a column is absent, so a result without one of these
      // sixteen columns fails here rather than yielding a half-filled entity.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfLotNum = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_num");
      final int _cursorIndexOfLotTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_time");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfApproveStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "approve_status");
      final int _cursorIndexOfAuditName = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_name");
      final int _cursorIndexOfAuditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final OrderInfoDetailEntity _result;
      // moveToFirst returns false on an empty result, which sends the method to the null branch.
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        // Each column is tested with isNull before it is read, because getLong and getInt return 0
        // for SQL NULL; this keeps a missing value as Java null instead of a fake 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final Integer _tmpLotNum;
        if (_cursor.isNull(_cursorIndexOfLotNum)) {
          _tmpLotNum = null;
        } else {
          // lot_num is the only column read with getInt and boxed to Integer; id, order_id and
          // dept_id are read with getLong.
          _tmpLotNum = _cursor.getInt(_cursorIndexOfLotNum);
        }
        final String _tmpLotTime;
        if (_cursor.isNull(_cursorIndexOfLotTime)) {
          _tmpLotTime = null;
        } else {
          _tmpLotTime = _cursor.getString(_cursorIndexOfLotTime);
        }
        final String _tmpAction;
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _tmpAction = null;
        } else {
          _tmpAction = _cursor.getString(_cursorIndexOfAction);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpApproveStatus;
        if (_cursor.isNull(_cursorIndexOfApproveStatus)) {
          _tmpApproveStatus = null;
        } else {
          _tmpApproveStatus = _cursor.getString(_cursorIndexOfApproveStatus);
        }
        final String _tmpAuditName;
        if (_cursor.isNull(_cursorIndexOfAuditName)) {
          _tmpAuditName = null;
        } else {
          _tmpAuditName = _cursor.getString(_cursorIndexOfAuditName);
        }
        final String _tmpAuditTime;
        if (_cursor.isNull(_cursorIndexOfAuditTime)) {
          _tmpAuditTime = null;
        } else {
          _tmpAuditTime = _cursor.getString(_cursorIndexOfAuditTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        // The constructor arguments follow the order of the index lookups above. Many of them are
        // Strings, so swapping two still compiles, and the order has to be kept by hand when a
        // column is added.
        _result = new OrderInfoDetailEntity(_tmpId,_tmpOrderId,_tmpSource,_tmpLotNum,_tmpLotTime,_tmpAction,_tmpRemark,_tmpApproveStatus,_tmpAuditName,_tmpAuditTime,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpSourceSn);
      } else {
        // No matching row, or a row hidden by the parent filter, yields null rather than an
        // exception.
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor and then releases the query object, on both the return path and the
      // exception path.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Works like getById, except that a detail under a parent order marked deleted is still returned
   * when core_key_value holds the key order_void_confirmed:<deptId>:<order_id>. Example: deptId 7
   * and detail 42 in order 15, whose parent has is_deleted = 1. With key order_void_confirmed:7:15
   * present the row comes back; without it the result is null. Here id is a primitive long, so
   * null cannot be passed.
   */
  @Override
  public OrderInfoDetailEntity getByIdForPublication(final long id, final long deptId) {
    // The conditions on id and dept_id sit outside the OR, so the void-confirmation key can only
    // reveal the requested detail and never another row. The || operator turns the bound integer
    // and d.order_id into text when building the key.
    final String _sql = "SELECT * FROM order_info_detail d WHERE d.id = ? AND d.dept_id = ? AND (NOT EXISTS (SELECT 1 FROM order_info p WHERE p.id = d.order_id AND p.dept_id = d.dept_id AND p.is_deleted = 1) OR EXISTS (SELECT 1 FROM core_key_value v WHERE v.key = 'order_void_confirmed:' || ? || ':' || d.order_id)) LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    _argIndex = 3;
    // The third placeholder sits inside the key expression and takes deptId again, so the key's
    // department always equals the department being filtered.
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfLotNum = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_num");
      final int _cursorIndexOfLotTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_time");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfApproveStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "approve_status");
      final int _cursorIndexOfAuditName = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_name");
      final int _cursorIndexOfAuditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final OrderInfoDetailEntity _result;
      // Maps the row column by column exactly as getById does. A change to one mapping has to be
      // copied to every read method in this class.
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final Integer _tmpLotNum;
        if (_cursor.isNull(_cursorIndexOfLotNum)) {
          _tmpLotNum = null;
        } else {
          _tmpLotNum = _cursor.getInt(_cursorIndexOfLotNum);
        }
        final String _tmpLotTime;
        if (_cursor.isNull(_cursorIndexOfLotTime)) {
          _tmpLotTime = null;
        } else {
          _tmpLotTime = _cursor.getString(_cursorIndexOfLotTime);
        }
        final String _tmpAction;
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _tmpAction = null;
        } else {
          _tmpAction = _cursor.getString(_cursorIndexOfAction);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpApproveStatus;
        if (_cursor.isNull(_cursorIndexOfApproveStatus)) {
          _tmpApproveStatus = null;
        } else {
          _tmpApproveStatus = _cursor.getString(_cursorIndexOfApproveStatus);
        }
        final String _tmpAuditName;
        if (_cursor.isNull(_cursorIndexOfAuditName)) {
          _tmpAuditName = null;
        } else {
          _tmpAuditName = _cursor.getString(_cursorIndexOfAuditName);
        }
        final String _tmpAuditTime;
        if (_cursor.isNull(_cursorIndexOfAuditTime)) {
          _tmpAuditTime = null;
        } else {
          _tmpAuditTime = _cursor.getString(_cursorIndexOfAuditTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        _result = new OrderInfoDetailEntity(_tmpId,_tmpOrderId,_tmpSource,_tmpLotNum,_tmpLotTime,_tmpAction,_tmpRemark,_tmpApproveStatus,_tmpAuditName,_tmpAuditTime,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpSourceSn);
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
   * Returns every visible detail of one order in one department, ordered by lot_num and then id;
   * an order with no rows gives an empty list, never null. SQLite sorts NULL first in ascending
   * order, so details without a lot_num come before numbered lots, and id breaks ties. Example:
   * rows (lot 2, id 9), (lot 1, id 5) and (lot 1, id 3) come back as ids 3, 5, 9.
   */
  @Override
  public ArrayList<OrderInfoDetailEntity> getByOrderId(final long orderId, final long deptId) {
    final String _sql = "SELECT * FROM order_info_detail WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_info_detail.order_id AND parent.dept_id = order_info_detail.dept_id AND parent.is_deleted = 1) AND order_id = ? AND dept_id = ? ORDER BY lot_num ASC, id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, orderId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfLotNum = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_num");
      final int _cursorIndexOfLotTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_time");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfApproveStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "approve_status");
      final int _cursorIndexOfAuditName = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_name");
      final int _cursorIndexOfAuditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      // getCount supplies the row count, which is used as the list's initial capacity so the list
      // does not grow while rows are added.
      final ArrayList<OrderInfoDetailEntity> _result = new ArrayList<OrderInfoDetailEntity>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every row once and stops
      // after the last.
      while (_cursor.moveToNext()) {
        final OrderInfoDetailEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final Integer _tmpLotNum;
        if (_cursor.isNull(_cursorIndexOfLotNum)) {
          _tmpLotNum = null;
        } else {
          _tmpLotNum = _cursor.getInt(_cursorIndexOfLotNum);
        }
        final String _tmpLotTime;
        if (_cursor.isNull(_cursorIndexOfLotTime)) {
          _tmpLotTime = null;
        } else {
          _tmpLotTime = _cursor.getString(_cursorIndexOfLotTime);
        }
        final String _tmpAction;
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _tmpAction = null;
        } else {
          _tmpAction = _cursor.getString(_cursorIndexOfAction);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpApproveStatus;
        if (_cursor.isNull(_cursorIndexOfApproveStatus)) {
          _tmpApproveStatus = null;
        } else {
          _tmpApproveStatus = _cursor.getString(_cursorIndexOfApproveStatus);
        }
        final String _tmpAuditName;
        if (_cursor.isNull(_cursorIndexOfAuditName)) {
          _tmpAuditName = null;
        } else {
          _tmpAuditName = _cursor.getString(_cursorIndexOfAuditName);
        }
        final String _tmpAuditTime;
        if (_cursor.isNull(_cursorIndexOfAuditTime)) {
          _tmpAuditTime = null;
        } else {
          _tmpAuditTime = _cursor.getString(_cursorIndexOfAuditTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        _item = new OrderInfoDetailEntity(_tmpId,_tmpOrderId,_tmpSource,_tmpLotNum,_tmpLotTime,_tmpAction,_tmpRemark,_tmpApproveStatus,_tmpAuditName,_tmpAuditTime,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpSourceSn);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Fetches the visible details of several orders in one department with a single query, using one
   * placeholder per list element and putting deptId last. Example: orderIds [10, 11] build IN
   * (?,?) with three arguments: 10 at position 1, 11 at 2 and deptId at 3. Rows come back grouped
   * by order_id, then lot_num, then id, so callers can split them by order in one pass.
   */
  @Override
  public ArrayList<OrderInfoDetailEntity> getByOrderIds(final long deptId, final List<Long> orderIds) {
    StringBuilder _stringBuilder = new StringBuilder();
    // The subquery refers to order_info_detail directly, so each candidate row is checked against
    // its own parent. The IN list is left open here and closed after the placeholders.
    _stringBuilder.append("SELECT * FROM order_info_detail WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_info_detail.order_id AND parent.dept_id = order_info_detail.dept_id AND parent.is_deleted = 1) AND order_id IN (");
    final int _inputSize = orderIds.size();
    // appendPlaceholders writes _inputSize question marks separated by commas. An empty list
    // writes none, giving IN (), which SQLite accepts and which matches no row, so the result is
    // an empty list.
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ORDER BY order_id ASC, lot_num ASC, id ASC");
    final String _sql = _stringBuilder.toString();
    // Adds one argument beyond the list for deptId; the query object is acquired with this exact
    // count so that every placeholder gets bound.
    final int _argCount = _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : orderIds) {
      // A null element is bound as SQL NULL, which IN never matches, so it adds no rows. Duplicate
      // ids still return each detail only once, because IN only tests membership.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Sets the index explicitly after the loop, so deptId always lands at position _inputSize + 1.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfLotNum = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_num");
      final int _cursorIndexOfLotTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_time");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfApproveStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "approve_status");
      final int _cursorIndexOfAuditName = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_name");
      final int _cursorIndexOfAuditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      final ArrayList<OrderInfoDetailEntity> _result = new ArrayList<OrderInfoDetailEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoDetailEntity _item_1;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final Integer _tmpLotNum;
        if (_cursor.isNull(_cursorIndexOfLotNum)) {
          _tmpLotNum = null;
        } else {
          _tmpLotNum = _cursor.getInt(_cursorIndexOfLotNum);
        }
        final String _tmpLotTime;
        if (_cursor.isNull(_cursorIndexOfLotTime)) {
          _tmpLotTime = null;
        } else {
          _tmpLotTime = _cursor.getString(_cursorIndexOfLotTime);
        }
        final String _tmpAction;
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _tmpAction = null;
        } else {
          _tmpAction = _cursor.getString(_cursorIndexOfAction);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpApproveStatus;
        if (_cursor.isNull(_cursorIndexOfApproveStatus)) {
          _tmpApproveStatus = null;
        } else {
          _tmpApproveStatus = _cursor.getString(_cursorIndexOfApproveStatus);
        }
        final String _tmpAuditName;
        if (_cursor.isNull(_cursorIndexOfAuditName)) {
          _tmpAuditName = null;
        } else {
          _tmpAuditName = _cursor.getString(_cursorIndexOfAuditName);
        }
        final String _tmpAuditTime;
        if (_cursor.isNull(_cursorIndexOfAuditTime)) {
          _tmpAuditTime = null;
        } else {
          _tmpAuditTime = _cursor.getString(_cursorIndexOfAuditTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        _item_1 = new OrderInfoDetailEntity(_tmpId,_tmpOrderId,_tmpSource,_tmpLotNum,_tmpLotTime,_tmpAction,_tmpRemark,_tmpApproveStatus,_tmpAuditName,_tmpAuditTime,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpSourceSn);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the department's details whose approve_status is 'INIT', oldest create_time first. A
   * detail is left out when its parent order_info row is marked deleted. It is also left out when
   * an order_audit_request_snapshot row for the same detail id, with shop_id equal to the detail's
   * dept_id, has is_deleted = 1. create_time is read as text, and ORDER BY compares the stored
   * values.
   */
  @Override
  public ArrayList<OrderInfoDetailEntity> getPendingApprovals(final long deptId) {
    // A row whose approve_status is NULL fails the comparison with 'INIT' and is skipped, as is
    // any other status value.
    final String _sql = "SELECT * FROM order_info_detail WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_info_detail.order_id AND parent.dept_id = order_info_detail.dept_id AND parent.is_deleted = 1) AND approve_status = 'INIT' AND NOT EXISTS (SELECT 1 FROM order_audit_request_snapshot a WHERE a.detail_id = order_info_detail.id AND a.shop_id = order_info_detail.dept_id AND a.is_deleted = 1) AND NOT EXISTS (SELECT 1 FROM order_info o WHERE o.id = order_info_detail.order_id AND o.dept_id = order_info_detail.dept_id AND o.is_deleted = 1) AND dept_id = ? ORDER BY create_time ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfLotNum = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_num");
      final int _cursorIndexOfLotTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lot_time");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfApproveStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "approve_status");
      final int _cursorIndexOfAuditName = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_name");
      final int _cursorIndexOfAuditTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audit_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      // Builds a fresh list on every call; an empty result gives an empty list, and callers can
      // change it without touching the database.
      final ArrayList<OrderInfoDetailEntity> _result = new ArrayList<OrderInfoDetailEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoDetailEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final Integer _tmpLotNum;
        if (_cursor.isNull(_cursorIndexOfLotNum)) {
          _tmpLotNum = null;
        } else {
          _tmpLotNum = _cursor.getInt(_cursorIndexOfLotNum);
        }
        final String _tmpLotTime;
        if (_cursor.isNull(_cursorIndexOfLotTime)) {
          _tmpLotTime = null;
        } else {
          _tmpLotTime = _cursor.getString(_cursorIndexOfLotTime);
        }
        final String _tmpAction;
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _tmpAction = null;
        } else {
          _tmpAction = _cursor.getString(_cursorIndexOfAction);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpApproveStatus;
        if (_cursor.isNull(_cursorIndexOfApproveStatus)) {
          _tmpApproveStatus = null;
        } else {
          _tmpApproveStatus = _cursor.getString(_cursorIndexOfApproveStatus);
        }
        final String _tmpAuditName;
        if (_cursor.isNull(_cursorIndexOfAuditName)) {
          _tmpAuditName = null;
        } else {
          _tmpAuditName = _cursor.getString(_cursorIndexOfAuditName);
        }
        final String _tmpAuditTime;
        if (_cursor.isNull(_cursorIndexOfAuditTime)) {
          _tmpAuditTime = null;
        } else {
          _tmpAuditTime = _cursor.getString(_cursorIndexOfAuditTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpSourceSn;
        if (_cursor.isNull(_cursorIndexOfSourceSn)) {
          _tmpSourceSn = null;
        } else {
          _tmpSourceSn = _cursor.getString(_cursorIndexOfSourceSn);
        }
        _item = new OrderInfoDetailEntity(_tmpId,_tmpOrderId,_tmpSource,_tmpLotNum,_tmpLotTime,_tmpAction,_tmpRemark,_tmpApproveStatus,_tmpAuditName,_tmpAuditTime,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpSourceSn);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the revision of the order that owns the given detail in the given department. It
   * returns 0 when the detail does not exist, has no parent row in that department, or the
   * parent's revision is NULL. Unlike the list queries, this reads the parent even when it is
   * marked deleted.
   */
  @Override
  public int getApprovalParentRevision(final long detailId, final long deptId) {
    // COALESCE wraps the scalar subquery, so the outer SELECT always yields exactly one row. The
    // join requires p.dept_id to equal the detail's dept_id, so a parent in another department
    // counts as absent.
    final String _sql = "SELECT COALESCE((SELECT p.revision FROM order_info p JOIN order_info_detail d ON d.order_id = p.id AND d.dept_id = p.dept_id WHERE d.id = ? AND d.dept_id = ?),0)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, detailId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _result;
      // getInt reads the only column; the else branch also gives 0 when the cursor has no row.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns true only when core_key_value holds approval_terminal_published:<deptId>:<detailId>
   * and its value matches the detail's current status. For any status except CANCEL, the value
   * must equal approve_status itself. For CANCEL it must be CANCEL: followed by the parent order's
   * revision, or by 0 when there is no parent or its revision is NULL. Example: deptId 7 and
   * detail 42, cancelled under an order at revision 3, need the value CANCEL:3; once the order
   * moves to revision 4 the same marker no longer counts, and the method returns false.
   */
  @Override
  public boolean isApprovalTerminalPublished(final long detailId, final long deptId) {
    // The WHERE clause pins d.id to the bound detailId, and the key is built from d.id, so the
    // join can only hit that detail's marker. A detail in another department fails the d.dept_id
    // check, and the result is false. A NULL approve_status makes the comparison NULL, so such a
    // detail never counts as published.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM order_info_detail d JOIN core_key_value kv ON kv.key = 'approval_terminal_published:' || ? || ':' || d.id WHERE d.id = ? AND d.dept_id = ? AND kv.value = CASE WHEN d.approve_status = 'CANCEL' THEN 'CANCEL:' || COALESCE((SELECT p.revision FROM order_info p WHERE p.id = d.order_id AND p.dept_id = d.dept_id),0) ELSE d.approve_status END)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Arguments follow the placeholder order in the SQL text: deptId first for the key prefix,
    // then detailId and deptId for the WHERE clause.
    _statement.bindLong(_argIndex, deptId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, detailId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final boolean _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        // SQLite's EXISTS yields 1 or 0, so a nonzero value means a matching marker was found.
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Runs its statement with deptId at position 1 and detailId at position 2, the same order in
   * which isApprovalTerminalPublished joins them into its marker key. The count of affected rows
   * is ignored, so a call that touches no row raises no error.
   */
  @Override
  public void clearApprovalTerminalPublished(final long detailId, final long deptId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearApprovalTerminalPublished.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, detailId);
    __db.beginTransaction();
    try {
      // Runs inside a transaction begun on __db, so the change commits only when the statement
      // returns normally.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearApprovalTerminalPublished.release(_stmt);
    }
  }
  /** Writes the published marker of a terminal detail whose status is still the given one; NULL revision skips the revision check. */
  @Override
  public void markApprovalTerminalPublished(final long detailId, final long deptId, final String status) {
    // The assertion runs before the statement is acquired, so a call from a suspending transaction
    // fails without taking the holder's statement.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkApprovalTerminalPublished.acquire();
    // deptId is bound twice, at positions 1 and 4, so both uses in the statement receive the same
    // department.
    _stmt.bindLong(1, deptId);
    // The timestamp is the wall-clock time in milliseconds, taken while binding and before the
    // transaction begins, so a slow transaction does not change the value written.
    _stmt.bindLong(2, System.currentTimeMillis());
    _stmt.bindLong(3, detailId);
    _stmt.bindLong(4, deptId);
    // Position 5 carries the status text. Android's bindString throws IllegalArgumentException for
    // a null value, so callers must pass a non-null status.
    _stmt.bindString(5, status);
    // This method always binds positions 6 and 7 to NULL and never supplies values for them.
    _stmt.bindNull(6);
    _stmt.bindNull(7);
    __db.beginTransaction();
    try {
      // executeInsert returns the new row id, which is discarded; the transaction commits only
      // when the insert returns normally.
      _stmt.executeInsert();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction, so the holder gets its statement back whether the insert
      // committed or threw.
      __preparedStmtOfMarkApprovalTerminalPublished.release(_stmt);
    }
  }
}
