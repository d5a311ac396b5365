/*
 * Stores shop tax settings in the shop_tax_fee table through the shared CoreRoomDatabase_Impl.
 * insertAll and deleteAll each hand the full list to one adapter inside a single transaction, so
 * each batch is applied whole or rolled back. getAll selects one deptId's rows and rebuilds each
 * ShopTaxFeeEntity from thirteen columns. It turns integer flags into Boolean, turns rate and
 * amount text into BigDecimal, and leaves labelInfoList as the stored string.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.shop.ShopTaxFeeEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;
import com.selvero.xyxpos.core.diningqueue.DiningQueueDao_Impl_Adapter4;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShopTaxFeeDao_Impl implements ShopTaxFeeDao {
  // Database handle used by all three methods for transactions and the query.
  public final CoreRoomDatabase_Impl __db;

  // Batch writer behind insertAll.
  public final SyncLedgerInsertionAdapter __insertionAdapterOfShopTaxFeeEntity;

  // Batch remover behind deleteAll; unlike the stall and service-fee DAOs, it is a
  // DiningQueueDao_Impl_Adapter4 rather than an EntityBindingAdapter.
  public final DiningQueueDao_Impl_Adapter4 __deletionAdapterOfShopTaxFeeEntity;

  public ShopTaxFeeDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfShopTaxFeeEntity = new SyncLedgerInsertionAdapter(this, __db, 23);
    this.__deletionAdapterOfShopTaxFeeEntity = new DiningQueueDao_Impl_Adapter4(__db, 1);
    new DiningQueueDao_Impl_Adapter4(this, __db);
    new ShopInfoStatement(__db, 21);
  }

  @Override
  public final void insertAll(final List<ShopTaxFeeEntity> items) {
    // The assert precedes beginTransaction. Because setTransactionSuccessful follows insert, an
    // exception from insert leaves the transaction unmarked, and endTransaction rolls it back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopTaxFeeEntity.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public final ArrayList<ShopTaxFeeEntity> getAll(final long deptId) {
    final String _sql = "SELECT * FROM shop_tax_fee WHERE deptId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // deptId is bound to the single placeholder at 1-based index 1.
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // All thirteen column indexes are resolved by name before the loop; if the table lacks any
      // of them, getColumnIndexOrThrow throws and no rows are read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
      final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
      final int _cursorIndexOfServiceTaxable = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceTaxable");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfLabelInfoList = CursorUtil.getColumnIndexOrThrow(_cursor, "labelInfoList");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      // Presized to the row count; no matching rows give an empty list, never null.
      final ArrayList<ShopTaxFeeEntity> _result = new ArrayList<ShopTaxFeeEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShopTaxFeeEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Boolean _tmpStatus;
        final Integer _tmp;
        // status is an integer column: NULL stays null, 0 gives false and anything else true, so a
        // stored 1 reads back as true.
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpPaymentMethod;
        if (_cursor.isNull(_cursorIndexOfPaymentMethod)) {
          _tmpPaymentMethod = null;
        } else {
          _tmpPaymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfRate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfRate);
        }
        final BigDecimal _tmpRate;
        // rate is stored as text and converted by TypeUtils$1; a NULL column passes null to the
        // converter.
        _tmpRate = TypeUtils$1.toBigDecimal(_tmp_1);
        final Boolean _tmpServiceTaxable;
        final Integer _tmp_2;
        // serviceTaxable follows the same rule as status, so a NULL flag stays null instead of
        // becoming false.
        if (_cursor.isNull(_cursorIndexOfServiceTaxable)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfServiceTaxable);
        }
        _tmpServiceTaxable = _tmp_2 == null ? null : _tmp_2 != 0;
        final Long _tmpDeptId;
        // deptId is null-checked here even though the query filtered on it, because the entity
        // takes it as a nullable Long.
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
        final String _tmpLabelInfoList;
        // labelInfoList is passed on as the stored text; nothing in this method parses it.
        if (_cursor.isNull(_cursorIndexOfLabelInfoList)) {
          _tmpLabelInfoList = null;
        } else {
          _tmpLabelInfoList = _cursor.getString(_cursorIndexOfLabelInfoList);
        }
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfAmount);
        }
        final BigDecimal _tmpAmount;
        // amount takes the same text-to-BigDecimal path as rate.
        _tmpAmount = TypeUtils$1.toBigDecimal(_tmp_3);
        _item = new ShopTaxFeeEntity(_tmpId,_tmpStatus,_tmpName,_tmpPaymentMethod,_tmpRate,_tmpServiceTaxable,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpLabelInfoList,_tmpAmount);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on return and on exception, so the cursor is closed and the pooled statement released
      // either way.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll(final List<ShopTaxFeeEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every entity in the list is deleted inside this one transaction, so a failure leaves all
      // of them in place.
      __deletionAdapterOfShopTaxFeeEntity.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
