/*
 * Reads and writes the ad_material table for one shop id (deptId). getAll runs a one-parameter
 * SELECT and turns each cursor row into an AdMaterialEntity through __entityFromCursor. insertAll
 * and deleteAllForShop hand their work to adapter and statement objects that the constructor
 * builds once and the DAO keeps for its lifetime. Those objects sit in public fields, so code
 * outside the DAO can call them directly without the transaction wrappers below.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.ad.AdMaterialEntity;
import com.selvero.xyxpos.core.data.db.CoreEntityInsertAdapter;
import com.selvero.xyxpos.core.data.db.TransitionStateStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * Room access to ad_material, written the way the generated DAOs beside it are: one adapter or
 * statement per write, each write in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AdMaterialDao_Impl implements AdMaterialDao {
  // Every query and transaction below runs on this database. It is public, like the write objects.
  public final CoreRoomDatabase_Impl __db;

  public final CoreEntityInsertAdapter __insertionAdapterOfAdMaterialEntity;
  public final EntityStatementAdapter __deletionAdapterOfAdMaterialEntity;
  public final EntityStatementAdapter __updateAdapterOfAdMaterialEntity;
  public final TransitionStateStatement __preparedStmtOfDeleteAllForShop;

  // The write objects are created once here and reused by every later call on this DAO instance.
  public AdMaterialDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfAdMaterialEntity = new CoreEntityInsertAdapter(__db, 1);
    this.__deletionAdapterOfAdMaterialEntity = new EntityStatementAdapter(__db, 1);
    this.__updateAdapterOfAdMaterialEntity = new EntityStatementAdapter(__db, 2);
    this.__preparedStmtOfDeleteAllForShop = new TransitionStateStatement(__db, 3);
  }

  // Rows come back in whatever order SQLite yields them, because the query has no ORDER BY. An
  // unknown shop id gives an empty list. A row whose deptId is NULL is never returned, because
  // NULL = ? is not true in SQL.
  @Override
  public List<AdMaterialEntity> getAll(final long deptId) {
    final String _sql = "SELECT * FROM ad_material WHERE deptId = ?";
    // The 1 is the number of bind arguments, matching the single placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, deptId);
    // Room's check against use inside a suspending transaction runs before any cursor is opened.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // getCount sizes the list up front. For a shop with no rows it is zero and the loop adds
      // nothing.
      final List<AdMaterialEntity> _result = new ArrayList<AdMaterialEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityFromCursor(_cursor));
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when mapping a row throws, so a
      // bad row leaks neither.
      _cursor.close();
      _statement.release();
    }
  }

  // All rows go in under one transaction. If the adapter throws partway, setTransactionSuccessful
  // is skipped and endTransaction rolls back the rows already inserted. An empty list commits an
  // empty transaction.
  @Override
  public void insertAll(final List<AdMaterialEntity> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAdMaterialEntity.insert(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the prepared statement, with deptId bound to its first parameter, in a transaction of its
  // own.
  @Override
  public void deleteAllForShop(final long deptId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins and released in the outer finally.
    // It therefore goes back to its holder even if beginTransaction or the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllForShop.acquire();
    _stmt.bindLong(1, deptId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAllForShop.release(_stmt);
    }
  }

  // Builds one entity from the cursor's current row, looking each column up by name. A missing
  // column throws IllegalArgumentException instead of reading the wrong index, and the column
  // order of SELECT * does not matter.
  static AdMaterialEntity __entityFromCursor(final Cursor _cursor) {
    final long _tmp0;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // id is read without a null check; it is the only one of the 18 columns treated as non-null.
      _tmp0 = _cursor.getLong(_i);
    }
    final Long _tmp1;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "planId");
      _tmp1 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final String _tmp2;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      _tmp2 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp3;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      _tmp3 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp4;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      _tmp4 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp5;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      _tmp5 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Integer _tmp6;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      _tmp6 = _cursor.isNull(_i) ? null : (Integer) _cursor.getInt(_i);
    }
    final String _tmp7;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "linkType");
      _tmp7 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp8;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "linkUrl");
      _tmp8 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp9;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "linkParam");
      _tmp9 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Integer _tmp10;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
      _tmp10 = _cursor.isNull(_i) ? null : (Integer) _cursor.getInt(_i);
    }
    final Boolean _tmp11;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // status is stored as an integer. 0 reads false, any other value reads true (2 gives true),
      // and NULL stays null.
      _tmp11 = _cursor.isNull(_i) ? null : (Boolean) (_cursor.getInt(_i) != 0);
    }
    final Long _tmp12;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      _tmp12 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final String _tmp13;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "positionCode");
      _tmp13 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp14;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      _tmp14 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp15;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      _tmp15 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp16;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      _tmp16 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp17;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      _tmp17 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    // The eighteen values go to the constructor by position. A column added to AdMaterialEntity
    // therefore needs its read above and its slot in this call, in the same order.
    return new AdMaterialEntity(_tmp0, _tmp1, _tmp2, _tmp3, _tmp4, _tmp5, _tmp6, _tmp7, _tmp8, _tmp9, _tmp10, _tmp11, _tmp12, _tmp13, _tmp14, _tmp15, _tmp16, _tmp17);
  }
}
