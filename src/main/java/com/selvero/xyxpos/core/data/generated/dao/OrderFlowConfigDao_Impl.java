/*
 * Reads, inserts and deletes order_flow_config rows, looked up by id within a department. getById
 * maps the matching row through __entityFromCursor. insert and delete each hand the entity to an
 * adapter inside their own transaction, so each one commits or rolls back by itself.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.order.OrderFlowConfigEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;
import java.util.ArrayList;
import java.util.List;

/**
 * Room access to order_flow_config, written the way the generated DAOs beside it are: one adapter or
 * statement per write, each write in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OrderFlowConfigDao_Impl implements OrderFlowConfigDao {
  public final CoreRoomDatabase_Impl __db;

  public final SyncLedgerInsertionAdapter __insertionAdapterOfOrderFlowConfigEntity;
  public final GoodsUnitDao_Impl$2 __deletionAdapterOfOrderFlowConfigEntity;
  public final GoodsUnitDao_Impl$2 __updateAdapterOfOrderFlowConfigEntity;

  // The insert adapter and both entity adapters share the database handle, and the numbers go to
  // their constructors unchanged.
  public OrderFlowConfigDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfOrderFlowConfigEntity = new SyncLedgerInsertionAdapter(__db, 3);
    this.__deletionAdapterOfOrderFlowConfigEntity = new GoodsUnitDao_Impl$2(__db, 24);
    this.__updateAdapterOfOrderFlowConfigEntity = new GoodsUnitDao_Impl$2(__db, 25);
  }

  // The shopId argument is bound to the dept_id column. A matching id in another department gives
  // null, and LIMIT 1 limits the result to one row.
  @Override
  public OrderFlowConfigEntity getById(final long id, final long shopId) {
    final String _sql = "SELECT * FROM order_flow_config WHERE id = ? AND dept_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, id);
    _statement.bindLong(2, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // An empty cursor gives null; otherwise only the first row is mapped.
      return _cursor.moveToFirst() ? __entityFromCursor(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // If the adapter insert throws, setTransactionSuccessful is skipped, so endTransaction rolls
  // back and the exception reaches the caller.
  @Override
  public void insert(final OrderFlowConfigEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOrderFlowConfigEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Passes the entity to the deletion adapter's handle inside a transaction. Which columns
  // identify the row is set by that adapter.
  @Override
  public void delete(final OrderFlowConfigEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfOrderFlowConfigEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Only id is read as a primitive. The flags, the timeout and dept_id are boxed, so NULL stays
  // null.
  static OrderFlowConfigEntity __entityFromCursor(final Cursor _cursor) {
    final long _tmp0;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      _tmp0 = _cursor.getLong(_i);
    }
    final String _tmp1;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      _tmp1 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp2;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_model");
      _tmp2 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Boolean _tmp3;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      // auto_settle, like auto_receiving below: NULL gives null, 0 gives false, and any other
      // integer gives true.
      _tmp3 = _cursor.isNull(_i) ? null : (Boolean) (_cursor.getInt(_i) != 0);
    }
    final Integer _tmp4;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_timeout_min");
      // pay_timeout_min is read as an int and boxed; NULL stays null.
      _tmp4 = _cursor.isNull(_i) ? null : (Integer) _cursor.getInt(_i);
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
    final Boolean _tmp7;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_receiving");
      _tmp7 = _cursor.isNull(_i) ? null : (Boolean) (_cursor.getInt(_i) != 0);
    }
    final Long _tmp8;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      _tmp8 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    // Passes nine values in constructor order, with dept_id as the last argument here.
    return new OrderFlowConfigEntity(_tmp0, _tmp1, _tmp2, _tmp3, _tmp4, _tmp5, _tmp6, _tmp7, _tmp8);
  }
}
