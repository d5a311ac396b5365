/*
 * Stores the tax lines of an order, each scoped to a department. getByOrderId lists an order's
 * lines through __entityFromCursor, insertAll writes a list in one transaction, and
 * deleteByOrderId clears an order's lines with a shared prepared statement. The two writes commit
 * separately, so deleting and then reinserting an order's lines is atomic only when the caller
 * opens a transaction around both.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.order.OrderTaxRecordEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;
import java.util.ArrayList;
import java.util.List;

/**
 * Room access to order_tax_record, written the way the generated DAOs beside it are: one adapter or
 * statement per write, each write in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OrderTaxRecordDao_Impl implements OrderTaxRecordDao {
  public final CoreRoomDatabase_Impl __db;

  public final SyncLedgerInsertionAdapter __insertionAdapterOfOrderTaxRecordEntity;
  // Prepared statement shared by every deleteByOrderId call, handed out by acquire and taken back
  // by release.
  public final ShopInfoStatement __preparedStmtOfDeleteByOrderId;
  public final EntityBindingAdapter __deletionAdapterOfOrderTaxRecordEntity;
  public final EntityBindingAdapter __updateAdapterOfOrderTaxRecordEntity;

  // Builds the insert adapter, the delete statement and the two entity adapters on the same
  // database handle.
  public OrderTaxRecordDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfOrderTaxRecordEntity = new SyncLedgerInsertionAdapter(__db, 11);
    this.__preparedStmtOfDeleteByOrderId = new ShopInfoStatement(__db, 12);
    this.__deletionAdapterOfOrderTaxRecordEntity = new EntityBindingAdapter(__db, 8);
    this.__updateAdapterOfOrderTaxRecordEntity = new EntityBindingAdapter(__db, 9);
  }

  // Returns all tax lines for the order in the department, in no guaranteed order. No match gives
  // an empty list, never null.
  @Override
  public List<OrderTaxRecordEntity> getByOrderId(final long orderId, final long deptId) {
    final String _sql = "SELECT * FROM order_tax_record WHERE order_id = ? AND dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, orderId);
    _statement.bindLong(2, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // Sized from getCount and then filled by moveToNext, which starts before the first row.
      final List<OrderTaxRecordEntity> _result = new ArrayList<OrderTaxRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityFromCursor(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Uses one transaction for the whole list: a failing row rolls back the rows already written in
  // this call.
  @Override
  public void insertAll(final List<OrderTaxRecordEntity> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOrderTaxRecordEntity.insert(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes through the shared statement and ignores how many rows were removed, so removing no
  // rows is not an error.
  @Override
  public void deleteByOrderId(final long orderId, final long deptId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOrderId.acquire();
    // orderId fills placeholder 1 and deptId fills placeholder 2.
    _stmt.bindLong(1, orderId);
    _stmt.bindLong(2, deptId);
    // release sits in the outer finally, so the statement goes back to its holder even if the
    // transaction fails.
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByOrderId.release(_stmt);
    }
  }

  // Every field is boxed and read with a null check, so any NULL column, id included, becomes
  // null.
  static OrderTaxRecordEntity __entityFromCursor(final Cursor _cursor) {
    final Long _tmp0;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      _tmp0 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final Boolean _tmp1;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // status: NULL gives null, 0 gives false, and any other integer gives true.
      _tmp1 = _cursor.isNull(_i) ? null : (Boolean) (_cursor.getInt(_i) != 0);
    }
    final Long _tmp2;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      _tmp2 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final Long _tmp3;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_id");
      _tmp3 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final String _tmp4;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_name");
      _tmp4 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final java.math.BigDecimal _tmp5;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      // tax_amount is read as text, or as null, and converted by TypeUtils$1.toBigDecimal.
      _tmp5 = TypeUtils$1.toBigDecimal(_cursor.isNull(_i) ? null : _cursor.getString(_i));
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
    // Passes nine values in the entity's constructor order. A mix-up among the Long slots would
    // still compile.
    return new OrderTaxRecordEntity(_tmp0, _tmp1, _tmp2, _tmp3, _tmp4, _tmp5, _tmp6, _tmp7, _tmp8);
  }
}
