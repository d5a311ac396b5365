/*
 * Reads and writes desk_info rows for one shop at a time, matching the shop id against the deptId
 * column. Each read binds its arguments into a pooled RoomSQLiteQuery and runs it on the shared
 * database. __entityFromCursor turns each cursor row into a DeskInfoEntity, and finally blocks
 * close the cursor and release the query even when mapping throws. Writes go through adapters
 * built once in the constructor and run inside a transaction that is marked successful only after
 * the adapter returns.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity;
import com.selvero.xyxpos.core.data.db.CoreEntityInsertAdapter;
import java.util.ArrayList;
import java.util.List;

/**
 * Room access to desk_info, written the way the generated DAOs beside it are: one adapter or
 * statement per write, each write in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeskInfoDao_Impl implements DeskInfoDao {
  // Shared database handle; every query, transaction and adapter in this class runs against it.
  public final CoreRoomDatabase_Impl __db;

  public final CoreEntityInsertAdapter __insertionAdapterOfDeskInfoEntity;
  public final EntityStatementAdapter __deletionAdapterOfDeskInfoEntity;
  public final EntityStatementAdapter __updateAdapterOfDeskInfoEntity;

  // The adapters are created once here and reused by every insert and update call on this
  // instance.
  public DeskInfoDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeskInfoEntity = new CoreEntityInsertAdapter(__db, 9);
    this.__deletionAdapterOfDeskInfoEntity = new EntityStatementAdapter(__db, 16);
    this.__updateAdapterOfDeskInfoEntity = new EntityStatementAdapter(__db, 17);
  }

  @Override
  public DeskInfoEntity getById(final long id, final long shopId) {
    // LIMIT 1 stops at the first match, and the method returns null when no row has both the id
    // and the shop's deptId.
    final String _sql = "SELECT * FROM desk_info WHERE id = ? AND deptId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, id);
    _statement.bindLong(2, shopId);
    // Checks with Room that this blocking call is not made inside a suspending transaction; the
    // same check comes before every read and write here.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      return _cursor.moveToFirst() ? __entityFromCursor(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DeskInfoEntity> getAll(final long shopId) {
    final String _sql = "SELECT * FROM desk_info WHERE deptId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // getCount sizes the list to the row count so it does not grow while rows are added; an
      // empty result gives an empty list, not null.
      final List<DeskInfoEntity> _result = new ArrayList<DeskInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityFromCursor(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DeskInfoEntity> getEnabledByUseStatus(final long shopId, final String useStatus) {
    // status = 1 is fixed in the SQL, so only enabled desks come back, and useStatus must equal
    // the given text exactly; for shop 7 only rows with deptId 7, status 1 and that useStatus are
    // returned.
    final String _sql = "SELECT * FROM desk_info WHERE deptId = ? AND status = 1 AND useStatus = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, shopId);
    _statement.bindString(2, useStatus);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final List<DeskInfoEntity> _result = new ArrayList<DeskInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityFromCursor(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(final DeskInfoEntity entity) {
    __db.assertNotSuspendingTransaction();
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeskInfoEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final DeskInfoEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The update runs inside its own transaction, and the method returns nothing, so callers
      // cannot see whether any row matched.
      __updateAdapterOfDeskInfoEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Looks up each column by name on every row, so the mapping does not depend on column order in
  // SELECT *, but a missing column makes getColumnIndexOrThrow throw.
  static DeskInfoEntity __entityFromCursor(final Cursor _cursor) {
    final long _tmp0;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // id is read as a primitive long with no null check, while the columns below keep NULL as
      // null.
      _tmp0 = _cursor.getLong(_i);
    }
    final String _tmp1;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      _tmp1 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Integer _tmp2;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
      _tmp2 = _cursor.isNull(_i) ? null : (Integer) _cursor.getInt(_i);
    }
    final Boolean _tmp3;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // status is stored as an integer: 0 maps to false, any other value maps to true, and NULL
      // stays null.
      _tmp3 = _cursor.isNull(_i) ? null : (Boolean) (_cursor.getInt(_i) != 0);
    }
    final String _tmp4;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "useStatus");
      _tmp4 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Long _tmp5;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
      _tmp5 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final Long _tmp6;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "modelId");
      _tmp6 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final Long _tmp7;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      _tmp7 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final String _tmp8;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      _tmp8 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    return new DeskInfoEntity(_tmp0, _tmp1, _tmp2, _tmp3, _tmp4, _tmp5, _tmp6, _tmp7, _tmp8);
  }
}
