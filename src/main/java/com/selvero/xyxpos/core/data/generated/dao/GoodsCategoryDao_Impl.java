/*
 * Implements GoodsCategoryDao over goods_category. Each read builds a RoomSQLiteQuery, binds
 * dept_id and any ids, runs it on __db, and turns each cursor row into a GoodsCategoryEntity
 * through __entityFromCursor. Each write uses an adapter or pooled statement built once in the
 * constructor and runs inside its own transaction on __db. Every public method first calls
 * assertNotSuspendingTransaction, so these are blocking calls made outside a suspending
 * transaction.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.goods.GoodsCategoryEntity;
import com.selvero.xyxpos.core.data.db.CoreEntityInsertAdapter;
import com.selvero.xyxpos.core.data.db.TransitionStateStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * Room access to goods_category, written the way the generated DAOs beside it are: one adapter or
 * statement per write, each write in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GoodsCategoryDao_Impl implements GoodsCategoryDao {
  public final CoreRoomDatabase_Impl __db;

  public final CoreEntityInsertAdapter __insertionAdapterOfGoodsCategoryEntity;
  public final EntityStatementAdapter __deletionAdapterOfGoodsCategoryEntity;
  public final EntityStatementAdapter __updateAdapterOfGoodsCategoryEntity;
  public final TransitionStateStatement __preparedStmtOfDeleteAllForShop;

  // Builds every writer once, so each call reuses the same adapter or pooled statement instead of
  // creating one.
  public GoodsCategoryDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfGoodsCategoryEntity = new CoreEntityInsertAdapter(__db, 13);
    this.__deletionAdapterOfGoodsCategoryEntity = new EntityStatementAdapter(__db, 23);
    this.__updateAdapterOfGoodsCategoryEntity = new EntityStatementAdapter(__db, 24);
    this.__preparedStmtOfDeleteAllForShop = new TransitionStateStatement(__db, 12);
  }

  // Returns every row whose dept_id equals deptId, in the order SQLite yields them; an unknown
  // shop gives an empty list, not null.
  @Override
  public List<GoodsCategoryEntity> getAll(final long deptId) {
    final String _sql = "SELECT * FROM goods_category WHERE dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // Presizing with getCount makes the list's capacity match the row count before mapping
      // starts.
      final List<GoodsCategoryEntity> _result = new ArrayList<GoodsCategoryEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityFromCursor(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Builds the IN list with one placeholder per id. For ids [4, 9] the SQL ends "id IN (?,?)" and
  // takes 3 arguments: deptId at 1, 4 at 2 and 9 at 3. An empty list gives "IN ()" with deptId as
  // the only argument.
  @Override
  public List<GoodsCategoryEntity> getByIds(final long deptId, final List<Long> ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM goods_category WHERE dept_id = ? AND id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), 1 + ids.size());
    _statement.bindLong(1, deptId);
    // Starts at 2 because slot 1 already holds deptId.
    int _argIndex = 2;
    for (final Long _item : ids) {
      // A null id is bound as SQL NULL, which equals no id, so it matches nothing instead of
      // throwing.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final List<GoodsCategoryEntity> _result = new ArrayList<GoodsCategoryEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityFromCursor(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Hands the whole list to the insertion adapter inside one transaction. If the adapter throws,
  // endTransaction runs without setTransactionSuccessful and every row of this call is rolled
  // back.
  @Override
  public void insertAll(final List<GoodsCategoryEntity> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGoodsCategoryEntity.insert(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Takes the same steps as insertAll: the rows go to the same insertion adapter in one
  // transaction.
  @Override
  public void upsertAll(final List<GoodsCategoryEntity> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGoodsCategoryEntity.insert(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Binds deptId as the pooled statement's only argument and returns executeUpdateDelete's count
  // of changed rows, which is 0 when nothing matched.
  @Override
  public int deleteAllForShop(final long deptId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in the outer finally, so it
    // goes back to the pool whether the commit succeeds or throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllForShop.acquire();
    _stmt.bindLong(1, deptId);
    try {
      __db.beginTransaction();
      try {
        // The count is captured before the commit. The inner finally then ends the transaction
        // before the outer finally releases the statement.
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

  // Passes one entity to the deletion adapter in its own transaction; how the row is matched is
  // decided inside that adapter.
  @Override
  public void delete(final GoodsCategoryEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfGoodsCategoryEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Maps the cursor's current row by column name, so column order under SELECT * does not matter,
  // but getColumnIndexOrThrow throws if a column is absent. Constructor arguments follow the order
  // id, pid, name, status, sort, level, dept_id.
  static GoodsCategoryEntity __entityFromCursor(final Cursor _cursor) {
    final long _tmp0;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // id has no isNull check because it feeds a primitive long; every other column turns SQL
      // NULL into a Java null.
      _tmp0 = _cursor.getLong(_i);
    }
    final Long _tmp1;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "pid");
      _tmp1 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final String _tmp2;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      _tmp2 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Boolean _tmp3;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // status is stored as an integer: 0 gives false and any other value gives true, so 2 maps to
      // true.
      _tmp3 = _cursor.isNull(_i) ? null : (Boolean) (_cursor.getInt(_i) != 0);
    }
    final Integer _tmp4;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
      _tmp4 = _cursor.isNull(_i) ? null : (Integer) _cursor.getInt(_i);
    }
    final Integer _tmp5;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
      _tmp5 = _cursor.isNull(_i) ? null : (Integer) _cursor.getInt(_i);
    }
    final Long _tmp6;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      _tmp6 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    return new GoodsCategoryEntity(_tmp0, _tmp1, _tmp2, _tmp3, _tmp4, _tmp5, _tmp6);
  }
}
