/*
 * Reads, inserts and deletes rows of the shop_cash_denomination table through the Room database
 * passed to the constructor. getAll binds a department id, turns each cursor row into a
 * ShopCashDenominationEntity and returns them as a list. insertAll and deleteAll each run one
 * adapter call inside a transaction. All three methods use the one __db and assert it is not in a
 * suspending transaction before using it.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.shop.ShopCashDenominationEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShopCashDenominationDao_Impl implements ShopCashDenominationDao {
  // Database that every query and transaction in this class runs on.
  public final CoreRoomDatabase_Impl __db;

  // Used only by insertAll, which opens the transaction around it.
  public final SyncLedgerInsertionAdapter __insertionAdapterOfShopCashDenominationEntity;

  // Used only by deleteAll, which opens the transaction around it.
  public final EntityBindingAdapter __deletionAdapterOfShopCashDenominationEntity;

  public ShopCashDenominationDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfShopCashDenominationEntity = new SyncLedgerInsertionAdapter(this, __db, 14);
    this.__deletionAdapterOfShopCashDenominationEntity = new EntityBindingAdapter(__db, 14);
    // Built for their constructors only; this DAO keeps no reference to them
    new EntityBindingAdapter(this, __db, 15);
    new ShopInfoStatement(__db, 14);
  }

  @Override
  public final ArrayList<ShopCashDenominationEntity> getAll(final long deptId) {
    final String _sql = "SELECT * FROM shop_cash_denomination WHERE deptId = ?";
    // The 1 is the count of ? placeholders in _sql and must change with the query, or the bind
    // below targets a slot that does not exist.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    // The finally closes the cursor and returns the statement to Room's pool even when a column
    // lookup or the mapping of a row throws.
    try {
      // Indexes are found by name once, before the loop, so column order in the table does not
      // matter; a missing column throws rather than giving -1.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final int _cursorIndexOfScenes = CursorUtil.getColumnIndexOrThrow(_cursor, "scenes");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      // Sized from the row count; when no row matches, the result is an empty list, not null.
      final ArrayList<ShopCashDenominationEntity> _result = new ArrayList<ShopCashDenominationEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShopCashDenominationEntity _item;
        final long _tmpId;
        // id is read as a primitive long with no null check, unlike every other column here.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final BigDecimal _tmpAmount;
        final String _tmp;
        // amount is stored as text and passed to TypeUtils$1.toBigDecimal; a SQL NULL reaches it
        // as a null string.
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAmount);
        }
        _tmpAmount = TypeUtils$1.toBigDecimal(_tmp);
        final String _tmpScenes;
        if (_cursor.isNull(_cursorIndexOfScenes)) {
          _tmpScenes = null;
        } else {
          _tmpScenes = _cursor.getString(_cursorIndexOfScenes);
        }
        final Integer _tmpSortOrder;
        if (_cursor.isNull(_cursorIndexOfSortOrder)) {
          _tmpSortOrder = null;
        } else {
          _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
        }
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
        // Arguments are positional and must follow the order of the entity's constructor.
        _item = new ShopCashDenominationEntity(_tmpId,_tmpAmount,_tmpScenes,_tmpSortOrder,_tmpDeptId,_tmpCreateBy,_tmpCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public final void insertAll(final List<ShopCashDenominationEntity> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopCashDenominationEntity.insert(items);
      // Reached only when insert returns normally; if it throws, the finally ends the transaction
      // without marking it successful.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<ShopCashDenominationEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction covers the whole list, so its deletes are committed together or not at
      // all.
      __deletionAdapterOfShopCashDenominationEntity.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
