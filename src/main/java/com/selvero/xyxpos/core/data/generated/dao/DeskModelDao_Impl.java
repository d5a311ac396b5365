/*
 * Reads desk_model rows for a shop, matched on deptId, and bulk-inserts them. Reads bind the shop
 * id into a pooled query and map each cursor row with __entityFromCursor. Finally blocks then
 * close the cursor and release the query. insertAll hands the whole list to the insert adapter
 * inside one transaction, so either every row is written or, if the adapter throws, none are.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.desk.DeskModelEntity;
import com.selvero.xyxpos.core.data.db.CoreEntityInsertAdapter;
import java.util.ArrayList;
import java.util.List;

/**
 * Room access to desk_model, written the way the generated DAOs beside it are: one adapter or
 * statement per write, each write in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeskModelDao_Impl implements DeskModelDao {
  public final CoreRoomDatabase_Impl __db;

  public final CoreEntityInsertAdapter __insertionAdapterOfDeskModelEntity;
  public final EntityStatementAdapter __deletionAdapterOfDeskModelEntity;
  public final EntityStatementAdapter __updateAdapterOfDeskModelEntity;

  public DeskModelDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    // Adapters are built once here and reused for every call on this instance.
    this.__insertionAdapterOfDeskModelEntity = new CoreEntityInsertAdapter(__db, 10);
    this.__deletionAdapterOfDeskModelEntity = new EntityStatementAdapter(__db, 18);
    this.__updateAdapterOfDeskModelEntity = new EntityStatementAdapter(__db, 19);
  }

  @Override
  public List<DeskModelEntity> getAll(final long deptId) {
    // There is no ORDER BY, so rows come in whatever order SQLite returns them; a shop with no
    // models yields an empty list.
    final String _sql = "SELECT * FROM desk_model WHERE deptId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final List<DeskModelEntity> _result = new ArrayList<DeskModelEntity>(_cursor.getCount());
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
  public DeskModelEntity getById(final long id, final long deptId) {
    // Both id and deptId must match, so a model id that belongs to another shop gives null.
    final String _sql = "SELECT * FROM desk_model WHERE id = ? AND deptId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, id);
    _statement.bindLong(2, deptId);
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
  public void insertAll(final List<DeskModelEntity> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction covers the whole list: with 3 rows, a failure on the third skips
      // setTransactionSuccessful and rolls back the first two.
      __insertionAdapterOfDeskModelEntity.insert(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Columns are found by name on each row. id is read as a primitive long, standard as a nullable
  // Integer, and NULL text or number columns become null.
  static DeskModelEntity __entityFromCursor(final Cursor _cursor) {
    final long _tmp0;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      _tmp0 = _cursor.getLong(_i);
    }
    final String _tmp1;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      _tmp1 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Integer _tmp2;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "standard");
      _tmp2 = _cursor.isNull(_i) ? null : (Integer) _cursor.getInt(_i);
    }
    final Long _tmp3;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      _tmp3 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final String _tmp4;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      _tmp4 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    return new DeskModelEntity(_tmp0, _tmp1, _tmp2, _tmp3, _tmp4);
  }
}
