/*
 * Reads pay_channel rows into PayChannelEntity objects and inserts lists of them. Each read binds
 * its query, runs it on the shared database, and maps each cursor row through __entityFromCursor.
 * The cursor and the statement are released in finally blocks even when mapping throws. insertAll
 * runs the insertion adapter inside one transaction, so a failure rolls back the whole list.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.shop.PayChannelEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;
import java.util.ArrayList;
import java.util.List;

/**
 * Room access to pay_channel, written the way the generated DAOs beside it are: one adapter or
 * statement per write, each write in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PayChannelDao_Impl implements PayChannelDao {
  // Shared database that every query and transaction in this class goes through. The adapters
  // below are built over the same instance.
  public final CoreRoomDatabase_Impl __db;

  public final SyncLedgerInsertionAdapter __insertionAdapterOfPayChannelEntity;
  public final EntityBindingAdapter __deletionAdapterOfPayChannelEntity;
  public final EntityBindingAdapter __updateAdapterOfPayChannelEntity;

  public PayChannelDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    // Each adapter is built once here and reused by every write call.
    this.__insertionAdapterOfPayChannelEntity = new SyncLedgerInsertionAdapter(__db, 12);
    this.__deletionAdapterOfPayChannelEntity = new EntityBindingAdapter(__db, 10);
    this.__updateAdapterOfPayChannelEntity = new EntityBindingAdapter(__db, 11);
  }

  @Override
  public List<PayChannelEntity> getAll() {
    // The always-true condition selects every row, so an empty table gives an empty list rather
    // than null.
    final String _sql = "SELECT * FROM pay_channel WHERE 1 = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final List<PayChannelEntity> _result = new ArrayList<PayChannelEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityFromCursor(_cursor));
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, so Room gets the query object back
      // only after the read has finished.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PayChannelEntity getById(final long id) {
    final String _sql = "SELECT * FROM pay_channel WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // An id with no row gives null rather than an exception, and LIMIT 1 keeps the result to at
      // most one row.
      return _cursor.moveToFirst() ? __entityFromCursor(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertAll(final List<PayChannelEntity> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPayChannelEntity.insert(rows);
      // Success is marked only after insert returns, so an exception from the adapter skips this
      // line and endTransaction rolls back every row of the list.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Each column index is looked up by name, so the column order in the table does not matter, but
  // a missing column throws from getColumnIndexOrThrow.
  static PayChannelEntity __entityFromCursor(final Cursor _cursor) {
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
    final String _tmp2;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      _tmp2 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Boolean _tmp3;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // SQL NULL stays null; any nonzero integer is true, so 2 maps to true and 0 maps to false.
      _tmp3 = _cursor.isNull(_i) ? null : (Boolean) (_cursor.getInt(_i) != 0);
    }
    final String _tmp4;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      _tmp4 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp5;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      _tmp5 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp6;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      _tmp6 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    // The argument order must match the constructor: id, name, icon, status, code, create_by,
    // create_time.
    return new PayChannelEntity(_tmp0, _tmp1, _tmp2, _tmp3, _tmp4, _tmp5, _tmp6);
  }
}
