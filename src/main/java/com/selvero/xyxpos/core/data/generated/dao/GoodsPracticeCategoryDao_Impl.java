/*
 * Reads and writes goods_practice_category rows of one shop through the shared
 * CoreRoomDatabase_Impl. Each query goes out as a pooled RoomSQLiteQuery, and __entityFromCursor
 * turns its cursor rows into GoodsPracticeCategoryEntity values. Writes go through helper objects
 * that the constructor creates once. Every method runs Room's assertNotSuspendingTransaction check
 * before using the database, and a write commits only after setTransactionSuccessful is reached.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.goods.GoodsPracticeCategoryEntity;
import com.selvero.xyxpos.core.data.db.CoreEntityInsertAdapter;
import com.selvero.xyxpos.core.data.db.TransitionStateStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * Room access to goods_practice_category, written the way the generated DAOs beside it are: one adapter or
 * statement per write, each write in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GoodsPracticeCategoryDao_Impl implements GoodsPracticeCategoryDao {
  // All helpers below are built on this instance, so their statements run inside the transactions
  // that the methods here begin.
  public final CoreRoomDatabase_Impl __db;

  // Both insertAll and upsertAll pass their list to this adapter, so the two write rows in the
  // same way.
  public final CoreEntityInsertAdapter __insertionAdapterOfGoodsPracticeCategoryEntity;
  public final GoodsUnitDao_Impl$2 __deletionAdapterOfGoodsPracticeCategoryEntity;
  public final GoodsUnitDao_Impl$2 __updateAdapterOfGoodsPracticeCategoryEntity;
  // Each deleteAllForShop call acquires this statement and releases it when done.
  public final TransitionStateStatement __preparedStmtOfDeleteAllForShop;

  // Creates each helper once, so every call reuses it.
  public GoodsPracticeCategoryDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfGoodsPracticeCategoryEntity = new CoreEntityInsertAdapter(__db, 21);
    this.__deletionAdapterOfGoodsPracticeCategoryEntity = new GoodsUnitDao_Impl$2(__db, 9);
    this.__updateAdapterOfGoodsPracticeCategoryEntity = new GoodsUnitDao_Impl$2(__db, 10);
    this.__preparedStmtOfDeleteAllForShop = new TransitionStateStatement(__db, 20);
  }

  // Returns the rows whose dept_id equals deptId, in no set order, or an empty list when the shop
  // has none.
  @Override
  public List<GoodsPracticeCategoryEntity> getAll(final long deptId) {
    final String _sql = "SELECT * FROM goods_practice_category WHERE dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // The list is sized from getCount before it is filled.
      final List<GoodsPracticeCategoryEntity> _result = new ArrayList<GoodsPracticeCategoryEntity>(_cursor.getCount());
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
  public List<GoodsPracticeCategoryEntity> getByIds(final long deptId, final List<Long> ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM goods_practice_category WHERE dept_id = ? AND id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    // The argument count is one for deptId plus one per id: ids = [3, 4] gives "IN (?,?)" and 3
    // arguments. An empty list gives "IN ()", which SQLite accepts and which matches nothing. A
    // very long list can go past SQLite's host-parameter limit.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), 1 + ids.size());
    _statement.bindLong(1, deptId);
    // Ids start at position 2 because position 1 holds deptId.
    int _argIndex = 2;
    for (final Long _item : ids) {
      if (_item == null) {
        // A null id is bound as NULL, and since a comparison with NULL is never true, it matches
        // no row.
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final List<GoodsPracticeCategoryEntity> _result = new ArrayList<GoodsPracticeCategoryEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityFromCursor(_cursor));
      }
      return _result;
    } finally {
      // The cursor and query are freed even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // All rows go in one transaction, and a failure on any row rolls back the whole list, because
  // endTransaction then runs without the success mark.
  @Override
  public void insertAll(final List<GoodsPracticeCategoryEntity> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGoodsPracticeCategoryEntity.insert(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Uses the same insertion adapter and the same transaction steps as insertAll.
  @Override
  public void upsertAll(final List<GoodsPracticeCategoryEntity> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGoodsPracticeCategoryEntity.insert(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Binds deptId to the prepared statement's first argument and returns the number of rows it
  // affected. The release sits in the outer finally, so the statement goes back to its holder even
  // if the transaction throws.
  @Override
  public int deleteAllForShop(final long deptId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllForShop.acquire();
    _stmt.bindLong(1, deptId);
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
      __preparedStmtOfDeleteAllForShop.release(_stmt);
    }
  }

  // The deletion adapter decides which row the given entity selects; the transaction makes the
  // removal all-or-nothing.
  @Override
  public void delete(final GoodsPracticeCategoryEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfGoodsPracticeCategoryEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Reads only the current row and never moves the cursor. Each column index is looked up by name,
  // so a column missing from the result throws, and the six values are passed to the constructor
  // by position.
  static GoodsPracticeCategoryEntity __entityFromCursor(final Cursor _cursor) {
    final long _tmp0;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // id is the only column read without a null check, because it fills a primitive long.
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
      // sort is boxed to Integer only when present, so a NULL sort stays null instead of becoming
      // 0.
      _tmp2 = _cursor.isNull(_i) ? null : (Integer) _cursor.getInt(_i);
    }
    final Long _tmp3;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      _tmp3 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final String _tmp4;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      _tmp4 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp5;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      _tmp5 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    return new GoodsPracticeCategoryEntity(_tmp0, _tmp1, _tmp2, _tmp3, _tmp4, _tmp5);
  }
}
