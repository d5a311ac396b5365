/*
 * Reads and writes service-fee rows of the shop_service_fee table through one shared
 * CoreRoomDatabase_Impl handle. insertAll and deleteAll each hand the whole list to an adapter
 * inside one transaction, so an exception partway through rolls back the entire batch. getAll
 * selects the rows of one deptId and rebuilds each ShopServiceFeeEntity column by column. Along
 * the way it turns integer flags into Boolean and stored text into BigDecimal. Every method
 * asserts it is not inside a suspending transaction before it touches the database.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.shop.ShopServiceFeeEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShopServiceFeeDao_Impl implements ShopServiceFeeDao {
  // Database handle shared by all three methods; it supplies the transaction calls and the query.
  public final CoreRoomDatabase_Impl __db;

  // Batch writer behind insertAll; how it treats conflicting rows is decided inside
  // SyncLedgerInsertionAdapter, not here.
  public final SyncLedgerInsertionAdapter __insertionAdapterOfShopServiceFeeEntity;

  // Batch remover behind deleteAll, driven through handleMultiple.
  public final EntityBindingAdapter __deletionAdapterOfShopServiceFeeEntity;

  public ShopServiceFeeDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfShopServiceFeeEntity = new SyncLedgerInsertionAdapter(this, __db, 21);
    this.__deletionAdapterOfShopServiceFeeEntity = new EntityBindingAdapter(__db, 26);
    new EntityBindingAdapter(this, __db, 27);
    new ShopInfoStatement(__db, 19);
  }

  @Override
  public final void insertAll(final List<ShopServiceFeeEntity> items) {
    // The assert runs before beginTransaction, so misuse is reported before any transaction opens.
    // setTransactionSuccessful is reached only if insert returns normally, so a thrown exception
    // makes endTransaction roll back every row of the batch.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopServiceFeeEntity.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public final ArrayList<ShopServiceFeeEntity> getAll(final long deptId) {
    // deptId is bound to the single placeholder at index 1, because SQLite parameter indexes start
    // at 1.
    final String _sql = "SELECT * FROM shop_service_fee WHERE deptId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // Column positions are looked up by name once, before the loop, not per row; a missing
      // column throws here instead of reading a wrong index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
      final int _cursorIndexOfTake = CursorUtil.getColumnIndexOrThrow(_cursor, "take");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      // Sized to the row count so the list does not grow while rows are added; no matching rows
      // give an empty list, never null.
      final ArrayList<ShopServiceFeeEntity> _result = new ArrayList<ShopServiceFeeEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShopServiceFeeEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Boolean _tmpStatus;
        final Integer _tmp;
        // status is stored as an integer: NULL stays null, 0 gives false and any other value gives
        // true, so a stored 2 reads back as true.
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfRate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfRate);
        }
        final BigDecimal _tmpRate;
        // rate is kept as text and turned into a BigDecimal by TypeUtils$1; a NULL column hands
        // null to that converter.
        _tmpRate = TypeUtils$1.toBigDecimal(_tmp_1);
        final Boolean _tmpTake;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfTake)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfTake);
        }
        _tmpTake = _tmp_2 == null ? null : _tmp_2 != 0;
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
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfAmount);
        }
        final BigDecimal _tmpAmount;
        // amount goes through the same text-to-BigDecimal path as rate.
        _tmpAmount = TypeUtils$1.toBigDecimal(_tmp_3);
        _item = new ShopServiceFeeEntity(_tmpId,_tmpStatus,_tmpRate,_tmpTake,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpAmount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll(final List<ShopServiceFeeEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All given entities are removed in the same transaction, so the batch is deleted as a whole
      // or not at all.
      __deletionAdapterOfShopServiceFeeEntity.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
