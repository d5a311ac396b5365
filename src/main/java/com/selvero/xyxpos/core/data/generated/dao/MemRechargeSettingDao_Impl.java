/*
 * Implements MemRechargeSettingDao with Room over the mem_recharge_setting table. Batch insert and
 * batch delete each hand the whole list to one adapter inside a single transaction, so a list is
 * written all or nothing. getAll reads every row of a department and maps each column into a
 * MemRechargeSettingEntity. The insertion and deletion adapters are created once in the
 * constructor and reused by every call.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreEntityInsertAdapter;
import com.selvero.xyxpos.core.data.db.TransitionStateStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.member.MemRechargeSettingEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class MemRechargeSettingDao_Impl implements MemRechargeSettingDao {
  /**
   * Database shared by all three methods and passed to both stored adapters.
   */
  public final CoreRoomDatabase_Impl __db;

  public final CoreEntityInsertAdapter __insertionAdapterOfMemRechargeSettingEntity;

  public final GoodsUnitDao_Impl$2 __deletionAdapterOfMemRechargeSettingEntity;

  public MemRechargeSettingDao_Impl(CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    // Adapters are built once here and reused by every insertAll and deleteAll call.
    this.__insertionAdapterOfMemRechargeSettingEntity = new CoreEntityInsertAdapter(this, __db, 27);
    this.__deletionAdapterOfMemRechargeSettingEntity = new GoodsUnitDao_Impl$2(__db, 18);
    new GoodsUnitDao_Impl$2(this, __db, 19);
    new TransitionStateStatement(__db, 25);
  }

  @Override
  public final void insertAll(final List<MemRechargeSettingEntity> list) {
    // Every element of the list goes to the adapter inside one transaction; if any insert throws,
    // endTransaction rolls back the elements already written, so no partial batch remains.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMemRechargeSettingEntity.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public final void deleteAll(final List<MemRechargeSettingEntity> list) {
    // Passes the whole list to the adapter's handleMultiple inside one transaction, so an
    // exception on any element rolls back the work done for earlier ones.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMemRechargeSettingEntity.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public final ArrayList<MemRechargeSettingEntity> getAll(final long deptId) {
    // There is no is_deleted or status filter, so every row of the department is returned whatever
    // its status, in whatever order SQLite yields, since there is no ORDER BY.
    final String _sql = "SELECT * FROM mem_recharge_setting WHERE dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfStandards = CursorUtil.getColumnIndexOrThrow(_cursor, "standards");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      // The list is presized to the row count; with no matching rows the loop never runs and an
      // empty list is returned, never null.
      final ArrayList<MemRechargeSettingEntity> _result = new ArrayList<MemRechargeSettingEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MemRechargeSettingEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        // standards and value are each read as text, null when the column is NULL, and passed
        // through TypeUtils$1.toBigDecimal.
        final BigDecimal _tmpStandards;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfStandards)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfStandards);
        }
        _tmpStandards = TypeUtils$1.toBigDecimal(_tmp);
        final BigDecimal _tmpValue;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfValue);
        }
        _tmpValue = TypeUtils$1.toBigDecimal(_tmp_1);
        final Boolean _tmpStatus;
        final Integer _tmp_2;
        // status keeps three states: SQL NULL stays null, 0 becomes false, and any nonzero value
        // such as 1 becomes true.
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
        }
        if (_tmp_2 == null) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _tmp_2 != 0;
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final long _tmpDeptId;
        // dept_id is read into a primitive long without a null check, unlike the text and decimal
        // columns around it.
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        _item = new MemRechargeSettingEntity(_tmpId,_tmpType,_tmpStandards,_tmpValue,_tmpStatus,_tmpRemark,_tmpDeptId,_tmpCreateTime,_tmpCreateBy,_tmpUpdateTime,_tmpUpdateBy);
        // Rows are appended in cursor order, one entity per row.
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query is released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
