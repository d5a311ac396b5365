/*
 * Stores shop stalls in the shop_stall table through the shared CoreRoomDatabase_Impl. insertAll
 * and deleteAll pass the whole list to their adapters inside a single transaction. getAll returns
 * the stalls of one deptId as ShopStallEntity objects built from id, name and deptId.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.shop.ShopStallEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShopStallDao_Impl implements ShopStallDao {
  public final CoreRoomDatabase_Impl __db;

  public final SyncLedgerInsertionAdapter __insertionAdapterOfShopStallEntity;

  public final EntityBindingAdapter __deletionAdapterOfShopStallEntity;

  public ShopStallDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfShopStallEntity = new SyncLedgerInsertionAdapter(__db, 22);
    this.__deletionAdapterOfShopStallEntity = new EntityBindingAdapter(__db, 28);
    new EntityBindingAdapter(__db, 29);
    new ShopInfoStatement(__db, 20);
  }

  @Override
  public final void insertAll(final List<ShopStallEntity> items) {
    // The order is assert, begin, mark successful, end. If insert throws, the success mark is
    // skipped and endTransaction rolls back every row of the batch.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopStallEntity.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public final ArrayList<ShopStallEntity> getAll(final long deptId) {
    final String _sql = "SELECT * FROM shop_stall WHERE deptId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // deptId fills the only placeholder, at 1-based index 1.
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      // Presized to the row count; a deptId with no stalls yields an empty list.
      final ArrayList<ShopStallEntity> _result = new ArrayList<ShopStallEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShopStallEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        // Only name is null-checked; id and deptId are read straight with getLong because the
        // entity takes primitive longs for them.
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        _item = new ShopStallEntity(_tmpId,_tmpName,_tmpDeptId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement happen even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll(final List<ShopStallEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes the whole list within one transaction, so either all of it goes or none does.
      __deletionAdapterOfShopStallEntity.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
