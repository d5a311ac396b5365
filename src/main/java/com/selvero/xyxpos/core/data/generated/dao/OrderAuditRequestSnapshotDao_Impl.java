/*
 * Keeps per-shop snapshots of order audit requests, keyed by detail_id, with soft deletion through
 * is_deleted and deleted_at. getIncludingDeleted returns a row whatever its is_deleted value.
 * getByDetailIds and getByOrderId return only rows with is_deleted = 0, and both use __queryList
 * to run the query and map the rows. markDeletedByOrderIds flags the live rows of the given orders
 * as deleted, and replaceRecord writes one entity through the insertion adapter. Every method
 * blocks the calling thread.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.order.OrderAuditRequestSnapshotEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;
import java.util.ArrayList;
import java.util.List;

/**
 * Room access to order_audit_request_snapshot, written the way the generated DAOs beside it are: one adapter or
 * statement per write, each write in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OrderAuditRequestSnapshotDao_Impl implements OrderAuditRequestSnapshotDao {
  public final CoreRoomDatabase_Impl __db;

  public final SyncLedgerInsertionAdapter __insertionAdapterOfOrderAuditRequestSnapshotEntity;

  public OrderAuditRequestSnapshotDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfOrderAuditRequestSnapshotEntity = new SyncLedgerInsertionAdapter(__db, 2);
  }

  // Parameters come shop first and then detail id, while getByOrderId takes the order id first. id
  // is matched against detail_id. No match gives null.
  @Override
  public OrderAuditRequestSnapshotEntity getIncludingDeleted(final long shopId, final long id) {
    final String _sql = "SELECT * FROM order_audit_request_snapshot WHERE shop_id = ? AND detail_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, shopId);
    _statement.bindLong(2, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      return _cursor.moveToFirst() ? __entityFromCursor(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns only rows that are not soft-deleted for the given shop and detail ids; ids with no
  // live row are simply absent from the list.
  @Override
  public List<OrderAuditRequestSnapshotEntity> getByDetailIds(final long shopId, final List<Long> ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM order_audit_request_snapshot WHERE shop_id = ? AND detail_id IN (");
    // The number of placeholders follows the list size, so the SQL text changes with it: for ids
    // [7, 9] the clause becomes detail_id IN (?,?) and the query takes 3 arguments.
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND is_deleted = 0");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1 + _inputSize);
    // shop_id takes slot 1 and the ids fill slots 2 onward: for [7, 9], 7 goes to slot 2 and 9 to
    // slot 3.
    _statement.bindLong(1, shopId);
    int _argIndex = 2;
    for (Long _item : ids) {
      // A null id is bound as SQL NULL, which equals no detail_id and so matches nothing. An empty
      // list adds no placeholders and binds only the shop id.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    return __queryList(_statement);
  }

  // Returns the live snapshots of one order in one shop. Rows with is_deleted = 1 are left out,
  // and no match gives an empty list.
  @Override
  public List<OrderAuditRequestSnapshotEntity> getByOrderId(final long orderId, final long shopId) {
    final String _sql = "SELECT * FROM order_audit_request_snapshot WHERE order_id = ? AND shop_id = ? AND is_deleted = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, orderId);
    _statement.bindLong(2, shopId);
    return __queryList(_statement);
  }

  // Shared end of the list queries: it runs the bound query, maps each row, and in the finally
  // closes the cursor and returns the pooled query, so callers must not use the statement
  // afterwards.
  private List<OrderAuditRequestSnapshotEntity> __queryList(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final List<OrderAuditRequestSnapshotEntity> _result = new ArrayList<>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityFromCursor(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Soft-deletes the live snapshots of the given orders in one shop and returns how many rows
  // changed. Rows already deleted fail the is_deleted = 0 condition, so their deleted_at stays as
  // it was and they are not counted.
  @Override
  public int markDeletedByOrderIds(final long shopId, final List<Long> orderIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // deleted_at is the current Unix time in whole seconds times 1000. It is in milliseconds but
    // always ends in 000: 1000 seconds after the epoch gives 1000000.
    _stringBuilder.append("UPDATE order_audit_request_snapshot SET is_deleted = 1, deleted_at = CAST(strftime('%s','now') AS INTEGER) * 1000 WHERE order_id IN (");
    final int _inputSize = orderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND shop_id = ? AND is_deleted = 0");
    // Compiled fresh on each call because the placeholder count depends on the list. It is closed
    // in the finally block rather than pooled.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    int _argIndex = 1;
    for (Long _item : orderIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Here the ids come first: for orderIds [3, 5], 3 goes to slot 1, 5 to slot 2, and shopId to
    // slot 3, which is 1 + size.
    _stmt.bindLong(1 + _inputSize, shopId);
    __db.beginTransaction();
    try {
      // The changed-row count is returned once the finally block has ended the transaction.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      try {
        // Closeable.close declares IOException. Catching it here keeps a close failure from
        // replacing the result or an exception thrown by the update.
        _stmt.close();
      } catch (java.io.IOException ignored) {
      }
    }
  }

  // Hands the entity to the insertion adapter inside a transaction that rolls back if the adapter
  // throws. How an existing detail_id is handled is decided by that adapter.
  @Override
  public void replaceRecord(final OrderAuditRequestSnapshotEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOrderAuditRequestSnapshotEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // detail_id, shop_id, received_at and deleted_at are primitives read with no null check.
  // is_deleted is true for any nonzero value.
  static OrderAuditRequestSnapshotEntity __entityFromCursor(final Cursor _cursor) {
    final long _tmp0;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_id");
      _tmp0 = _cursor.getLong(_i);
    }
    final long _tmp1;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      _tmp1 = _cursor.getLong(_i);
    }
    final Long _tmp2;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      _tmp2 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final String _tmp3;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "source_sn");
      _tmp3 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp4;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_items_json");
      // The goods and package item lists are kept as raw JSON text; this mapper does not parse
      // them.
      _tmp4 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp5;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "package_items_json");
      _tmp5 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp6;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "display_order_type");
      _tmp6 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp7;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "display_table_name");
      _tmp7 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp8;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "display_take_no");
      _tmp8 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final long _tmp9;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "received_at");
      _tmp9 = _cursor.getLong(_i);
    }
    final boolean _tmp10;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      _tmp10 = _cursor.getInt(_i) != 0;
    }
    final long _tmp11;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      _tmp11 = _cursor.getLong(_i);
    }
    // Passes twelve values in the entity's constructor order.
    return new OrderAuditRequestSnapshotEntity(_tmp0, _tmp1, _tmp2, _tmp3, _tmp4, _tmp5, _tmp6, _tmp7, _tmp8, _tmp9, _tmp10, _tmp11);
  }
}
