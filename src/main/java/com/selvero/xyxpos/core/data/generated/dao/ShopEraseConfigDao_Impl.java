/*
 * Reads, inserts and deletes rows of shop_erase_config through the Room database given to the
 * constructor. getAll binds a department id, walks the cursor and builds one ShopEraseConfigEntity
 * per row. Along the way it turns integer flag columns into Boolean values and precision text into
 * BigDecimal. insertAll and deleteAll each run their adapter call inside a transaction that is
 * marked successful only after the call returns. The layout matches the cash denomination DAO,
 * apart from the table, the columns and the numbers passed to the adapters.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.shop.ShopEraseConfigEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShopEraseConfigDao_Impl implements ShopEraseConfigDao {
  // Database that every method below queries or opens transactions on.
  public final CoreRoomDatabase_Impl __db;

  // Used only by insertAll, inside its transaction.
  public final SyncLedgerInsertionAdapter __insertionAdapterOfShopEraseConfigEntity;

  // Used only by deleteAll, inside its transaction.
  public final EntityBindingAdapter __deletionAdapterOfShopEraseConfigEntity;

  public ShopEraseConfigDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfShopEraseConfigEntity = new SyncLedgerInsertionAdapter(this, __db, 15);
    this.__deletionAdapterOfShopEraseConfigEntity = new EntityBindingAdapter(__db, 16);
    // Built for their constructors only; this DAO keeps no reference to them
    new EntityBindingAdapter(this, __db, 17);
    new ShopInfoStatement(__db, 15);
  }

  @Override
  public final ArrayList<ShopEraseConfigEntity> getAll(final long deptId) {
    final String _sql = "SELECT * FROM shop_erase_config WHERE deptId = ?";
    // The 1 must equal the number of ? placeholders in _sql; the single slot receives deptId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    // Checked before the query runs, so a call made while a suspending transaction is open fails
    // here instead of querying.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    // The finally closes the cursor and releases the pooled statement even when mapping a row
    // throws.
    try {
      // Each index is resolved by name once, before the loop; a column missing from the table
      // throws at this point.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final int _cursorIndexOfRule = CursorUtil.getColumnIndexOrThrow(_cursor, "rule");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPrecision = CursorUtil.getColumnIndexOrThrow(_cursor, "precision");
      final int _cursorIndexOfAutoEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "autoEnabled");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      // Sized from the row count; when no department rows exist, an empty list is returned.
      final ArrayList<ShopEraseConfigEntity> _result = new ArrayList<ShopEraseConfigEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShopEraseConfigEntity _item;
        final long _tmpId;
        // id is read straight as a primitive long, with no null check.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Boolean _tmpEnabled;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfEnabled)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        }
        // A NULL stays null, 0 gives false and any other integer gives true, e.g. 1 and 2 both map
        // to true.
        if (_tmp == null) {
          _tmpEnabled = null;
        } else {
          _tmpEnabled = _tmp != 0;
        }
        final String _tmpRule;
        if (_cursor.isNull(_cursorIndexOfRule)) {
          _tmpRule = null;
        } else {
          _tmpRule = _cursor.getString(_cursorIndexOfRule);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final BigDecimal _tmpPrecision;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPrecision)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPrecision);
        }
        // precision is stored as text, and a SQL NULL is passed on to TypeUtils$1.toBigDecimal as
        // a null string.
        _tmpPrecision = TypeUtils$1.toBigDecimal(_tmp_1);
        final Boolean _tmpAutoEnabled;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfAutoEnabled)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfAutoEnabled);
        }
        // autoEnabled follows the same rule as enabled: null stays null, zero is false and any
        // other value is true.
        if (_tmp_2 == null) {
          _tmpAutoEnabled = null;
        } else {
          _tmpAutoEnabled = _tmp_2 != 0;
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
        // Arguments are positional; reordering the entity's constructor parameters means
        // reordering these.
        _item = new ShopEraseConfigEntity(_tmpId,_tmpEnabled,_tmpRule,_tmpName,_tmpPrecision,_tmpAutoEnabled,_tmpDeptId,_tmpCreateBy,_tmpCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public final void insertAll(final List<ShopEraseConfigEntity> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfShopEraseConfigEntity.insert(items);
      // Skipped if insert throws, in which case endTransaction closes the transaction without
      // success and nothing from the list is kept.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<ShopEraseConfigEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All deletes in the list share one transaction, so either all are committed or none are.
      __deletionAdapterOfShopEraseConfigEntity.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
