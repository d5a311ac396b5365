/*
 * Implements the receipt header DAO on Room over the shop_payee_bill table. insertAll and
 * deleteAll wrap their adapter call in one transaction, so a failing batch leaves the table
 * unchanged. getAll binds the dept id into a single query and converts each row column by column
 * into a ShopPayeeBillEntity, keeping NULL columns as null fields. The adapters are created once
 * in the constructor and shared by every call on the instance.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.shop.ShopPayeeBillEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;

import java.util.ArrayList;
import java.util.List;

public final class ShopPayeeBillDao_Impl implements ShopPayeeBillDao {
  public final CoreRoomDatabase_Impl __db;

  /**
   * Used only by insertAll, with the whole list at once.
   */
  public final SyncLedgerInsertionAdapter __insertionAdapterOfShopPayeeBillEntity;

  /**
   * Used only by deleteAll, with the whole list at once.
   */
  public final EntityBindingAdapter __deletionAdapterOfShopPayeeBillEntity;

  public ShopPayeeBillDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfShopPayeeBillEntity = new SyncLedgerInsertionAdapter(__db, 19);
    this.__deletionAdapterOfShopPayeeBillEntity = new EntityBindingAdapter(__db, 22);
    new EntityBindingAdapter(__db, 23);
    new ShopInfoStatement(__db, 17);
  }

  @Override
  public final void insertAll(final List<ShopPayeeBillEntity> list) {
    __db.assertNotSuspendingTransaction();
    // One transaction for the whole list means either every header is stored or none are.
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopPayeeBillEntity.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      // Rolls back if setTransactionSuccessful was not reached because the insert threw.
      __db.endTransaction();
    }
  }

  @Override

  public final ArrayList<ShopPayeeBillEntity> getAll(final long deptId) {
    // No ORDER BY, so the query gives no guarantee about the order of the returned list.
    final String _sql = "SELECT * FROM shop_payee_bill WHERE deptId = ?";
    // Pooled query object for one argument; it is released in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // Each lookup throws if the column is missing, so a mismatched schema fails before rows are
      // mapped.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "logo");
      final int _cursorIndexOfShowNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "showNumber");
      final int _cursorIndexOfBillName = CursorUtil.getColumnIndexOrThrow(_cursor, "billName");
      final int _cursorIndexOfCompanyName = CursorUtil.getColumnIndexOrThrow(_cursor, "companyName");
      final int _cursorIndexOfCompanyAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "companyAddress");
      final int _cursorIndexOfTaxNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "taxNumber");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      // Capacity matches the row count, so adding every row needs no resize.
      final ArrayList<ShopPayeeBillEntity> _result = new ArrayList<ShopPayeeBillEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShopPayeeBillEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpLogo;
        if (_cursor.isNull(_cursorIndexOfLogo)) {
          _tmpLogo = null;
        } else {
          _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        }
        // showNumber is three-valued: stored NULL gives null, 0 gives false, and any other number
        // gives true.
        final Boolean _tmpShowNumber;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfShowNumber)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfShowNumber);
        }
        if (_tmp == null) {
          _tmpShowNumber = null;
        } else {
          _tmpShowNumber = _tmp != 0;
        }
        final String _tmpBillName;
        if (_cursor.isNull(_cursorIndexOfBillName)) {
          _tmpBillName = null;
        } else {
          _tmpBillName = _cursor.getString(_cursorIndexOfBillName);
        }
        final String _tmpCompanyName;
        if (_cursor.isNull(_cursorIndexOfCompanyName)) {
          _tmpCompanyName = null;
        } else {
          _tmpCompanyName = _cursor.getString(_cursorIndexOfCompanyName);
        }
        final String _tmpCompanyAddress;
        if (_cursor.isNull(_cursorIndexOfCompanyAddress)) {
          _tmpCompanyAddress = null;
        } else {
          _tmpCompanyAddress = _cursor.getString(_cursorIndexOfCompanyAddress);
        }
        final String _tmpTaxNumber;
        if (_cursor.isNull(_cursorIndexOfTaxNumber)) {
          _tmpTaxNumber = null;
        } else {
          _tmpTaxNumber = _cursor.getString(_cursorIndexOfTaxNumber);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final String _tmpPosition;
        if (_cursor.isNull(_cursorIndexOfPosition)) {
          _tmpPosition = null;
        } else {
          _tmpPosition = _cursor.getString(_cursorIndexOfPosition);
        }
        // Always non-null in practice, because rows whose deptId is NULL never satisfy deptId = ?
        // and are not returned.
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
        // Arguments follow the ShopPayeeBillEntity constructor order; reordering columns here
        // would put values in the wrong fields.
        _item = new ShopPayeeBillEntity(_tmpId,_tmpLogo,_tmpShowNumber,_tmpBillName,_tmpCompanyName,_tmpCompanyAddress,_tmpTaxNumber,_tmpPhone,_tmpPosition,_tmpDeptId,_tmpCreateBy,_tmpCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Runs on both normal return and exceptions, so the cursor is closed and the query object
      // goes back to the pool.
      _statement.release();
    }
  }

  @Override
  public void deleteAll(final List<ShopPayeeBillEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every entity in the list is handled inside the transaction begun above.
      __deletionAdapterOfShopPayeeBillEntity.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
