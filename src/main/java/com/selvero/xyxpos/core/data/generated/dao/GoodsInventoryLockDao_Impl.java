/*
 * Implements GoodsInventoryLockDao over goods_inventory_lock, whose rows record a locked_count per
 * owner_id and target. Reads select rows by owner and shop, mapping full rows with
 * __entityFromCursor and the three-column projection inline. Writes run through two adapters built
 * in the constructor, and deleteExpired compiles its own statement. Each public method checks
 * assertNotSuspendingTransaction first and runs any write in its own transaction.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockEntity;
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockedTotal;
import com.selvero.xyxpos.core.data.db.CoreEntityInsertAdapter;
import java.util.ArrayList;
import java.util.List;

/**
 * Room access to goods_inventory_lock, written the way the generated DAOs beside it are: one adapter or
 * statement per write, each write in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GoodsInventoryLockDao_Impl implements GoodsInventoryLockDao {
  public final CoreRoomDatabase_Impl __db;

  public final CoreEntityInsertAdapter __insertionAdapterOfGoodsInventoryLockEntity;
  public final GoodsUnitDao_Impl$2 __deletionAdapterOfGoodsInventoryLockEntity;

  public GoodsInventoryLockDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfGoodsInventoryLockEntity = new CoreEntityInsertAdapter(__db, 18);
    this.__deletionAdapterOfGoodsInventoryLockEntity = new GoodsUnitDao_Impl$2(__db, 4);
  }

  // Maps a full row by column name. dept_id and target_id are read as primitive longs without null
  // checks. locked_count is read as text, or null, and converted by TypeUtils$1.toBigDecimal.
  static GoodsInventoryLockEntity __entityFromCursor(final Cursor _cursor) {
    final long _tmp0;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      _tmp0 = _cursor.getLong(_i);
    }
    final String _tmp1;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_id");
      _tmp1 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp2;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "target_type");
      _tmp2 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final long _tmp3;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
      _tmp3 = _cursor.getLong(_i);
    }
    final java.math.BigDecimal _tmp4;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "locked_count");
      _tmp4 = TypeUtils$1.toBigDecimal(_cursor.isNull(_i) ? null : _cursor.getString(_i));
    }
    final String _tmp5;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      _tmp5 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp6;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      _tmp6 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    return new GoodsInventoryLockEntity(_tmp0, _tmp1, _tmp2, _tmp3, _tmp4, _tmp5, _tmp6);
  }

  // Binds expiredBefore as text, so rows are dropped by SQLite's comparison of the stored
  // update_time values against it. Rows with a NULL update_time are always kept. Returns the
  // number of rows removed.
  @Override
  public int deleteExpired(final long deptId, final String expiredBefore) {
    __db.assertNotSuspendingTransaction();
    // Compiled fresh on each call rather than pooled, so it must be closed in the finally below.
    final SupportSQLiteStatement _stmt = __db.compileStatement(
        "DELETE FROM goods_inventory_lock WHERE dept_id = ? AND update_time IS NOT NULL AND update_time < ?");
    _stmt.bindLong(1, deptId);
    _stmt.bindString(2, expiredBefore);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // The transaction ends before the statement is closed, and an IOException from close is
      // swallowed so it cannot replace the returned count.
      __db.endTransaction();
      try {
        _stmt.close();
      } catch (java.io.IOException ignored) {
      }
    }
  }

  // Returns every lock row held by ownerId in that shop, or an empty list when it holds none.
  @Override
  public List<GoodsInventoryLockEntity> getLockBySourceBlocking(final String ownerId, final long deptId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(
        "SELECT * FROM goods_inventory_lock WHERE owner_id = ? AND dept_id = ?", 2);
    _statement.bindString(1, ownerId);
    _statement.bindLong(2, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final List<GoodsInventoryLockEntity> _result = new ArrayList<>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityFromCursor(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Lists the locks held by every other owner in the shop. owner_id <> ? also drops rows whose
  // owner_id is NULL, because comparing NULL is never true.
  @Override
  public ArrayList<GoodsInventoryLockedTotal> getLockedSumExcluding(final String ownerId, final long deptId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(
        "SELECT target_type, target_id, locked_count FROM goods_inventory_lock WHERE dept_id = ? AND owner_id <> ?", 2);
    _statement.bindLong(1, deptId);
    _statement.bindString(2, ownerId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final ArrayList<GoodsInventoryLockedTotal> _result = new ArrayList<>(_cursor.getCount());
      // Columns are read by position 0, 1 and 2, matching the SELECT list, so reordering that list
      // means reordering these reads. Each lock row becomes one entry; a target locked by two
      // other owners appears twice.
      while (_cursor.moveToNext()) {
        final java.math.BigDecimal _count = TypeUtils$1.toBigDecimal(_cursor.isNull(2) ? null : _cursor.getString(2));
        _result.add(new GoodsInventoryLockedTotal(
            _cursor.isNull(0) ? null : _cursor.getString(0),
            _cursor.getLong(1),
            _count == null ? java.math.BigDecimal.ZERO : _count));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Passes all entities to handleMultiple in one transaction, so a failure partway rolls back the
  // whole batch.
  @Override
  public void updateMultipleBlocking(final List<GoodsInventoryLockEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfGoodsInventoryLockEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Writes the whole list through the insertion adapter in one transaction, all rows or none.
  @Override
  public void insertBlocking(final List<GoodsInventoryLockEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGoodsInventoryLockEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
