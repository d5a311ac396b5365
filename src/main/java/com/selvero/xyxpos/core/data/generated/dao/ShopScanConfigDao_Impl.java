/*
 * Implements the scan-to-order settings DAO on Room over the shop_scan_config table. Writes go
 * through adapters built once in the constructor, each call wrapped in its own transaction so a
 * batch is applied fully or not at all. getAll runs one query for a dept and rebuilds each
 * ShopScanConfigEntity from its columns, mapping stored integers to nullable Booleans so that an
 * unset flag stays distinct from false. The cursor and the pooled query object are released in a
 * finally block on every path.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.shop.ShopScanConfigEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;

import java.util.ArrayList;
import java.util.List;

public final class ShopScanConfigDao_Impl implements ShopScanConfigDao {
  public final CoreRoomDatabase_Impl __db;

  /**
   * Used only by insertAll, with the whole list in one call.
   */
  public final SyncLedgerInsertionAdapter __insertionAdapterOfShopScanConfigEntity;

  /**
   * Used only by deleteAll, with the whole list in one call.
   */
  public final EntityBindingAdapter __deletionAdapterOfShopScanConfigEntity;

  public ShopScanConfigDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfShopScanConfigEntity = new SyncLedgerInsertionAdapter(__db, 20);
    this.__deletionAdapterOfShopScanConfigEntity = new EntityBindingAdapter(__db, 24);
    new EntityBindingAdapter(__db, 25);
    new ShopInfoStatement(__db, 18);
  }

  @Override
  public final void insertAll(final List<ShopScanConfigEntity> list) {
    __db.assertNotSuspendingTransaction();
    // All rows of the list are written in one transaction, so a failure part-way keeps none of
    // them.
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopScanConfigEntity.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      // Ends the transaction on every path; if setTransactionSuccessful was skipped by an
      // exception, the inserts are rolled back.
      __db.endTransaction();
    }
  }

  @Override

  public final ArrayList<ShopScanConfigEntity> getAll(final long deptId) {
    // No ORDER BY, so callers cannot rely on the order of the returned list.
    final String _sql = "SELECT * FROM shop_scan_config WHERE deptId = ?";
    // Pooled query object sized for one argument, released in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // Each lookup throws when the column is missing, so a schema change that drops or renames
      // one fails here before any row is built.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "open");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "orderType");
      final int _cursorIndexOfPayModel = CursorUtil.getColumnIndexOrThrow(_cursor, "payModel");
      final int _cursorIndexOfAutoReceiving = CursorUtil.getColumnIndexOrThrow(_cursor, "autoReceiving");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "autoSettle");
      final int _cursorIndexOfCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "current");
      final int _cursorIndexOfPayTimeout = CursorUtil.getColumnIndexOrThrow(_cursor, "payTimeout");
      final int _cursorIndexOfPayTimeoutMin = CursorUtil.getColumnIndexOrThrow(_cursor, "payTimeoutMin");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      // Preallocates for the full row count.
      final ArrayList<ShopScanConfigEntity> _result = new ArrayList<ShopScanConfigEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShopScanConfigEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        // Each flag column is read as a nullable Integer first so a stored NULL can stay null;
        // open, autoReceiving, autoSettle, current and payTimeout all follow this path.
        final Boolean _tmpOpen;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfOpen)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfOpen);
        }
        if (_tmp == null) {
          _tmpOpen = null;
        } else {
          // Any nonzero value is true: 1 gives true, 0 gives false, and NULL was already mapped to
          // null above.
          _tmpOpen = _tmp != 0;
        }
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpMode;
        if (_cursor.isNull(_cursorIndexOfMode)) {
          _tmpMode = null;
        } else {
          _tmpMode = _cursor.getString(_cursorIndexOfMode);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpPayModel;
        if (_cursor.isNull(_cursorIndexOfPayModel)) {
          _tmpPayModel = null;
        } else {
          _tmpPayModel = _cursor.getString(_cursorIndexOfPayModel);
        }
        final Boolean _tmpAutoReceiving;
        // The numbered temporaries keep each flag's intermediate Integer separate within one loop
        // body.
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfAutoReceiving)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfAutoReceiving);
        }
        if (_tmp_1 == null) {
          _tmpAutoReceiving = null;
        } else {
          _tmpAutoReceiving = _tmp_1 != 0;
        }
        final Boolean _tmpAutoSettle;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        if (_tmp_2 == null) {
          _tmpAutoSettle = null;
        } else {
          _tmpAutoSettle = _tmp_2 != 0;
        }
        final Boolean _tmpCurrent;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfCurrent)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfCurrent);
        }
        if (_tmp_3 == null) {
          _tmpCurrent = null;
        } else {
          _tmpCurrent = _tmp_3 != 0;
        }
        final Boolean _tmpPayTimeout;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfPayTimeout)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfPayTimeout);
        }
        if (_tmp_4 == null) {
          _tmpPayTimeout = null;
        } else {
          _tmpPayTimeout = _tmp_4 != 0;
        }
        // The timeout in minutes stays a nullable Integer, so NULL is kept apart from 0.
        final Integer _tmpPayTimeoutMin;
        if (_cursor.isNull(_cursorIndexOfPayTimeoutMin)) {
          _tmpPayTimeoutMin = null;
        } else {
          _tmpPayTimeoutMin = _cursor.getInt(_cursorIndexOfPayTimeoutMin);
        }
        // Never null in returned rows, since a NULL deptId cannot equal the bound value in the
        // WHERE clause.
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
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
        // Arguments follow the ShopScanConfigEntity constructor order; swapping two same-typed
        // values such as the Boolean flags would compile but store wrong settings.
        _item = new ShopScanConfigEntity(_tmpId,_tmpOpen,_tmpSource,_tmpType,_tmpMode,_tmpOrderType,_tmpPayModel,_tmpAutoReceiving,_tmpAutoSettle,_tmpCurrent,_tmpPayTimeout,_tmpPayTimeoutMin,_tmpDeptId,_tmpCreateBy,_tmpCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Runs even if mapping throws, returning the query object to the pool after the cursor is
      // closed.
      _statement.release();
    }
  }

  @Override
  public void deleteAll(final List<ShopScanConfigEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Removes every entity in the list inside the transaction begun above.
      __deletionAdapterOfShopScanConfigEntity.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
