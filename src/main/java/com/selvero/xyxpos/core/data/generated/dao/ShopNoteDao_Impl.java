/*
 * Implements the shop note DAO on Room, reading and writing the shop_note table. Inserts and
 * deletes each run in their own database transaction through adapters built once in the
 * constructor and reused on every call. getAll runs one parameterized query for a dept and maps
 * each row into a ShopNoteEntity, releasing the cursor and the query object whether it returns or
 * throws.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.shop.ShopNoteEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;

import java.util.ArrayList;
import java.util.List;

public final class ShopNoteDao_Impl implements ShopNoteDao {
  public final CoreRoomDatabase_Impl __db;

  /**
   * Used only by insertAll, which passes it the whole list at once.
   */
  public final SyncLedgerInsertionAdapter __insertionAdapterOfShopNoteEntity;

  /**
   * Used only by deleteAll, which passes it the whole list at once.
   */
  public final EntityBindingAdapter __deletionAdapterOfShopNoteEntity;

  public ShopNoteDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfShopNoteEntity = new SyncLedgerInsertionAdapter(__db, 17);
    this.__deletionAdapterOfShopNoteEntity = new EntityBindingAdapter(__db, 19);
    new ShopInfoStatement(__db, 16);
  }

  @Override
  public final void insertAll(final List<ShopNoteEntity> list) {
    __db.assertNotSuspendingTransaction();
    // The whole list is written in one transaction, so either every note is inserted or, if any
    // insert throws, none are kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopNoteEntity.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      // Runs even when the insert throws; without setTransactionSuccessful having run, ending the
      // transaction rolls back the partial work.
      __db.endTransaction();
    }
  }

  @Override

  public final ArrayList<ShopNoteEntity> getAll(final long deptId) {
    // Default notes come first because is_default is stored as 1 or 0 and sorts descending, then
    // by id; notes (id 5, default), (id 2), (id 9) come out as 5, 2, 9.
    final String _sql = "SELECT * FROM shop_note WHERE dept_id = ? ORDER BY is_default DESC, id ASC";
    // Takes a pooled query object with room for one bound argument, which the finally block
    // returns to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // Each lookup throws if the column is absent from the result, so a schema mismatch fails
      // before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "details");
      final int _cursorIndexOfIsDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "is_default");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      // Sizes the list to the row count up front.
      final ArrayList<ShopNoteEntity> _result = new ArrayList<ShopNoteEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShopNoteEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpCode;
        // Text columns that hold NULL become null fields instead of empty strings.
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        final String _tmpDetails;
        if (_cursor.isNull(_cursorIndexOfDetails)) {
          _tmpDetails = null;
        } else {
          _tmpDetails = _cursor.getString(_cursorIndexOfDetails);
        }
        final boolean _tmpIsDefault;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDefault);
        // Any nonzero stored value counts as default, e.g. 1 or 2 both give true.
        _tmpIsDefault = _tmp != 0;
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        // Arguments must stay in the order of the ShopNoteEntity constructor parameters.
        _item = new ShopNoteEntity(_tmpId,_tmpCode,_tmpDetails,_tmpIsDefault,_tmpDeptId,_tmpCreateBy,_tmpCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll(final List<ShopNoteEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The delete adapter handles every entity in the list inside the single transaction begun
      // above.
      __deletionAdapterOfShopNoteEntity.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
