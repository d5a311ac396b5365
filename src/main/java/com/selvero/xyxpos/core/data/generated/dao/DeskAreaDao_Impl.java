/*
 * Reads and writes desk_area rows through Room and maps them to DeskAreaEntity. The constructor
 * sets up an insert-or-replace adapter keyed on id and a delete-by-id adapter. Both queries filter
 * by deptId, bind into a pooled RoomSQLiteQuery, build entities from the cursor, and close the
 * cursor and release the statement in finally. getAll returns a list, and getById returns a single
 * entity or null.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity;

import java.util.ArrayList;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeskAreaDao_Impl implements DeskAreaDao {
  public final CoreRoomDatabase_Impl __db;

  // INSERT OR REPLACE, so an area saved with an id already in the table overwrites that row.
  public final EntityInsertionAdapter<DeskAreaEntity> __insertionAdapterOfDeskAreaEntity;

  public final EntityDeletionOrUpdateAdapter<DeskAreaEntity> __deletionAdapterOfDeskAreaEntity;

  public DeskAreaDao_Impl(CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeskAreaEntity = new EntityInsertionAdapter<DeskAreaEntity>(__db) {
      @Override
      public String createQuery() {
        // Insert order is id, deptId, name, remark. This differs from the entity constructor's
        // order used when reading, which is id, name, remark, deptId.
        return "INSERT OR REPLACE INTO `desk_area` (`id`,`deptId`,`name`,`remark`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeskAreaEntity value) {
        stmt.bindLong(1, value.getId());
        // deptId may be NULL here. A row stored that way is never returned by either query, since
        // deptId = ? is not true for NULL.
        if (value.getDeptId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getDeptId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getRemark() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getRemark());
        }
      }
    };
    this.__deletionAdapterOfDeskAreaEntity = new EntityDeletionOrUpdateAdapter<DeskAreaEntity>(__db) {
      @Override
      public String createQuery() {
        // Matches on id alone, whatever deptId the entity carries.
        return "DELETE FROM `desk_area` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeskAreaEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // The update adapter is built but never kept.
    new EntityDeletionOrUpdateAdapter<DeskAreaEntity>(__db) {
      @Override
      public String createQuery() {
        // id is bound at 1 as the new value and again at 5 as the WHERE key.
        return "UPDATE OR ABORT `desk_area` SET `id` = ?,`deptId` = ?,`name` = ?,`remark` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeskAreaEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getDeptId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getDeptId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getRemark() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getRemark());
        }
        stmt.bindLong(5, value.getId());
      }
    };
  }

  // Returns every area of shop deptId in SQLite's order, since there is no ORDER BY. The list is
  // empty when the shop has none.
  public final ArrayList<DeskAreaEntity> getAll(final long deptId) {
    final String _sql = "SELECT * FROM desk_area WHERE deptId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // Indices are found by name, so the values can be read in constructor order rather than
      // table order.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final ArrayList<DeskAreaEntity> _result = new ArrayList<DeskAreaEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeskAreaEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        // Arguments follow the constructor order id, name, remark, deptId, not the insert order.
        _item = new DeskAreaEntity(_tmpId,_tmpName,_tmpRemark,_tmpDeptId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the area with this id within shop deptId. It returns null when no row matches,
  // including when the id exists only under another shop.
  public final DeskAreaEntity getById(final long id, final long deptId) {
    final String _sql = "SELECT * FROM desk_area WHERE id = ? AND deptId = ? LIMIT 1";
    // Two arguments: id goes to placeholder 1 and deptId to placeholder 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final DeskAreaEntity _result;
      // moveToFirst is false on an empty cursor, which leads to the null result below.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        _result = new DeskAreaEntity(_tmpId,_tmpName,_tmpRemark,_tmpDeptId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs whether or not a row was found, and also if reading it throws.
      _cursor.close();
      _statement.release();
    }
  }
}
