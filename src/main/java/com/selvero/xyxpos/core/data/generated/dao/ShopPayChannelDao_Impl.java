/*
 * Reads the shop_pay_channel rows of one department into ShopPayChannelEntity objects, inserts
 * lists of them and deletes single rows. Both queries bind the department id, so rows of other
 * departments are never returned. Both map each cursor row through __entityFromCursor and release
 * the cursor and the statement in finally blocks. insertAll and delete each run their adapter in a
 * transaction of their own and mark it successful only after the adapter returns, so a failing
 * write leaves the table unchanged.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;
import java.util.ArrayList;
import java.util.List;

/**
 * Room access to shop_pay_channel, written the way the generated DAOs beside it are: one adapter or
 * statement per write, each write in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ShopPayChannelDao_Impl implements ShopPayChannelDao {
  // Shared database that every query and transaction of this DAO goes through.
  public final CoreRoomDatabase_Impl __db;

  public final SyncLedgerInsertionAdapter __insertionAdapterOfShopPayChannelEntity;
  public final EntityBindingAdapter __deletionAdapterOfShopPayChannelEntity;
  public final EntityBindingAdapter __updateAdapterOfShopPayChannelEntity;

  public ShopPayChannelDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    // Each adapter is built once here and reused by every write call.
    this.__insertionAdapterOfShopPayChannelEntity = new SyncLedgerInsertionAdapter(__db, 18);
    this.__deletionAdapterOfShopPayChannelEntity = new EntityBindingAdapter(__db, 20);
    this.__updateAdapterOfShopPayChannelEntity = new EntityBindingAdapter(__db, 21);
  }

  @Override
  public List<ShopPayChannelEntity> getAll(final long deptId) {
    // Only rows whose dept_id equals the argument are returned; a department with no rows gives an
    // empty list.
    final String _sql = "SELECT * FROM shop_pay_channel WHERE dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final List<ShopPayChannelEntity> _result = new ArrayList<ShopPayChannelEntity>(_cursor.getCount());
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
  public ShopPayChannelEntity getById(final long id, final long deptId) {
    // Both id and dept_id must match, so asking for an existing id under the wrong department
    // gives null.
    final String _sql = "SELECT * FROM shop_pay_channel WHERE id = ? AND dept_id = ? LIMIT 1";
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
  public void insertAll(final List<ShopPayChannelEntity> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopPayChannelEntity.insert(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ShopPayChannelEntity row) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The delete commits only if handle returns without throwing; otherwise endTransaction rolls
      // it back.
      __deletionAdapterOfShopPayChannelEntity.handle(row);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Columns are looked up by name on every call, and a column missing from the cursor throws from
  // getColumnIndexOrThrow.
  static ShopPayChannelEntity __entityFromCursor(final Cursor _cursor) {
    final long _tmp0;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      _tmp0 = _cursor.getLong(_i);
    }
    final Long _tmp1;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_id");
      // Unlike the primitive id, channel_id is a boxed Long, so a SQL NULL survives as null;
      // dept_id below is read the same way.
      _tmp1 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final String _tmp2;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      _tmp2 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp3;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      _tmp3 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Boolean _tmp4;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // NULL stays null, 0 gives false, and any other integer, such as 1 or 5, gives true.
      _tmp4 = _cursor.isNull(_i) ? null : (Boolean) (_cursor.getInt(_i) != 0);
    }
    final String _tmp5;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      _tmp5 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Long _tmp6;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      _tmp6 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final String _tmp7;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      _tmp7 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp8;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      _tmp8 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final boolean _tmp9;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "is_accounting_payment");
      // Unlike status, this flag is read with no null check and stored as a primitive boolean, so
      // it is never null in the entity.
      _tmp9 = _cursor.getInt(_i) != 0;
    }
    // The argument order must follow the constructor: id, channel_id, name, icon, status, type,
    // dept_id, create_by, create_time, is_accounting_payment.
    return new ShopPayChannelEntity(_tmp0, _tmp1, _tmp2, _tmp3, _tmp4, _tmp5, _tmp6, _tmp7, _tmp8, _tmp9);
  }
}
