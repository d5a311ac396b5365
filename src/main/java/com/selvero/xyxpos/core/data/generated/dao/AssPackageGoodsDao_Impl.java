/*
 * Reads and writes rows of the ass_package_goods table through Room and maps each row to an
 * AssPackageGoodsEntity. The constructor prepares an insert-or-replace adapter and a delete-by-id
 * adapter, and insertAll and delete each run one of them inside its own transaction. All three
 * queries filter on dept_id. Each one binds its arguments into a pooled RoomSQLiteQuery, builds
 * one entity per cursor row, and closes the cursor and releases the statement in a finally block.
 * Nullable columns are carried as boxed values and stored as SQL NULL, and price is converted
 * between BigDecimal and text through TypeUtils$1.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AssPackageGoodsDao_Impl implements AssPackageGoodsDao {
  // Every transaction, query and adapter in this class goes through this one database instance.
  public final CoreRoomDatabase_Impl __db;

  // Shared INSERT OR REPLACE statement used by insertAll. A row whose id already exists is
  // replaced, whatever dept_id it had before.
  public final EntityInsertionAdapter<AssPackageGoodsEntity> __insertionAdapterOfAssPackageGoodsEntity;

  // Used by delete. It matches on id alone, so the dept_id of the entity passed in plays no part.
  public final EntityDeletionOrUpdateAdapter<AssPackageGoodsEntity> __deletionAdapterOfAssPackageGoodsEntity;

  // The SQL strings below set the column order, and each bind method must fill its placeholders in
  // that same order.
  public AssPackageGoodsDao_Impl(CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfAssPackageGoodsEntity = new EntityInsertionAdapter<AssPackageGoodsEntity>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 8 follow this column list in order, from id at 1 to stall_id at 8.
        return "INSERT OR REPLACE INTO `ass_package_goods` (`id`,`dept_id`,`package_id`,`goods_id`,`quantity`,`price`,`goods_name`,`stall_id`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AssPackageGoodsEntity value) {
        // id and dept_id are bound without a null check, so the entity must carry values for them.
        // Every later column is checked and bound as NULL when absent.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getDeptId());
        if (value.getPackageId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getPackageId());
        }
        if (value.getGoodsId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getGoodsId());
        }
        if (value.getQuantity() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getQuantity());
        }
        final String _tmp;
        // Price is stored as text. The BigDecimal goes through TypeUtils$1.toString, and NULL is
        // bound if that returns null.
        _tmp = TypeUtils$1.toString(value.getPrice());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        if (value.getGoodsName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getGoodsName());
        }
        if (value.getStallId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getStallId());
        }
      }
    };
    this.__deletionAdapterOfAssPackageGoodsEntity = new EntityDeletionOrUpdateAdapter<AssPackageGoodsEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ass_package_goods` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AssPackageGoodsEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // The update adapter and the clear statement are built but never kept.
    new EntityDeletionOrUpdateAdapter<AssPackageGoodsEntity>(__db) {
      @Override
      public String createQuery() {
        // id is bound twice here: as the new value at placeholder 1 and as the WHERE key at
        // placeholder 9.
        return "UPDATE OR ABORT `ass_package_goods` SET `id` = ?,`dept_id` = ?,`package_id` = ?,`goods_id` = ?,`quantity` = ?,`price` = ?,`goods_name` = ?,`stall_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AssPackageGoodsEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getDeptId());
        if (value.getPackageId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getPackageId());
        }
        if (value.getGoodsId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getGoodsId());
        }
        if (value.getQuantity() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getQuantity());
        }
        final String _tmp;
        _tmp = TypeUtils$1.toString(value.getPrice());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        if (value.getGoodsName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getGoodsName());
        }
        if (value.getStallId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getStallId());
        }
        stmt.bindLong(9, value.getId());
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ass_package_goods";
        return _query;
      }
    };
  }

  // All items go in under one transaction. setTransactionSuccessful is reached only if insert
  // returns without throwing, so endTransaction commits the whole batch or rolls all of it back.
  public final void insertAll(final List<AssPackageGoodsEntity> items) {
    // Room's guard against blocking calls inside a suspending transaction. It runs before
    // beginTransaction, so no transaction is left open if it throws.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAssPackageGoodsEntity.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the row that has the entity's id, in its own transaction. If no row has that id,
  // nothing changes and no error is raised.
  public final void delete(final AssPackageGoodsEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAssPackageGoodsEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns every row of shop deptId, in whatever order SQLite yields them, since the SQL has no
  // ORDER BY. The list is empty when the shop has none.
  public final ArrayList<AssPackageGoodsEntity> getAll(final long deptId) {
    final String _sql = "SELECT * FROM ass_package_goods WHERE dept_id = ?";
    // Takes a pooled statement sized for one argument. The release in finally hands it back to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    // With a null cancellation signal the query cannot be cancelled partway.
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // Columns are looked up by name, so the order SELECT * returns them in does not matter. A
      // missing column makes getColumnIndexOrThrow throw.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfPackageId = CursorUtil.getColumnIndexOrThrow(_cursor, "package_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfGoodsName = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_name");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      // Sizes the list to the cursor's row count up front.
      final ArrayList<AssPackageGoodsEntity> _result = new ArrayList<AssPackageGoodsEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AssPackageGoodsEntity _item;
        final long _tmpId;
        // id and dept_id are read without the isNull checks that the boxed columns below get.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final Long _tmpPackageId;
        if (_cursor.isNull(_cursorIndexOfPackageId)) {
          _tmpPackageId = null;
        } else {
          _tmpPackageId = _cursor.getLong(_cursorIndexOfPackageId);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        final Integer _tmpQuantity;
        if (_cursor.isNull(_cursorIndexOfQuantity)) {
          _tmpQuantity = null;
        } else {
          _tmpQuantity = _cursor.getInt(_cursorIndexOfQuantity);
        }
        final BigDecimal _tmpPrice;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        // The stored text goes through TypeUtils$1.toBigDecimal, which is also called with null
        // when the column is NULL.
        _tmpPrice = TypeUtils$1.toBigDecimal(_tmp);
        final String _tmpGoodsName;
        if (_cursor.isNull(_cursorIndexOfGoodsName)) {
          _tmpGoodsName = null;
        } else {
          _tmpGoodsName = _cursor.getString(_cursorIndexOfGoodsName);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        // Constructor arguments follow the table's column order, from id first to stall_id last.
        _item = new AssPackageGoodsEntity(_tmpId,_tmpDeptId,_tmpPackageId,_tmpGoodsId,_tmpQuantity,_tmpPrice,_tmpGoodsName,_tmpStallId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both calls run even if mapping a row throws, so the cursor and the pooled statement are
      // never held on to.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns rows of shop deptId whose package_id is in packageIds. The IN list gets one
  // placeholder per element, so the SQL text changes with the list's size. For [7, 9, 12] it reads
  // IN (?,?,?) AND dept_id = ? and takes four arguments.
  public final ArrayList<AssPackageGoodsEntity> getByPackageIds(final long deptId,
      final List<Long> packageIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM ass_package_goods WHERE package_id IN (");
    final int _inputSize = packageIds.size();
    // An empty list gives IN (), which SQLite treats as an empty set, so the result is empty.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : packageIds) {
      if (_item == null) {
        // A null element is bound as NULL. A NULL in an IN list never matches, so that element
        // selects no row.
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // deptId always takes the last slot, after every list element. With three package ids it is
    // argument 4.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfPackageId = CursorUtil.getColumnIndexOrThrow(_cursor, "package_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfGoodsName = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_name");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final ArrayList<AssPackageGoodsEntity> _result = new ArrayList<AssPackageGoodsEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AssPackageGoodsEntity _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final Long _tmpPackageId;
        if (_cursor.isNull(_cursorIndexOfPackageId)) {
          _tmpPackageId = null;
        } else {
          _tmpPackageId = _cursor.getLong(_cursorIndexOfPackageId);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        final Integer _tmpQuantity;
        if (_cursor.isNull(_cursorIndexOfQuantity)) {
          _tmpQuantity = null;
        } else {
          _tmpQuantity = _cursor.getInt(_cursorIndexOfQuantity);
        }
        final BigDecimal _tmpPrice;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        _tmpPrice = TypeUtils$1.toBigDecimal(_tmp);
        final String _tmpGoodsName;
        if (_cursor.isNull(_cursorIndexOfGoodsName)) {
          _tmpGoodsName = null;
        } else {
          _tmpGoodsName = _cursor.getString(_cursorIndexOfGoodsName);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        _item_1 = new AssPackageGoodsEntity(_tmpId,_tmpDeptId,_tmpPackageId,_tmpGoodsId,_tmpQuantity,_tmpPrice,_tmpGoodsName,_tmpStallId);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same shape as getByPackageIds but filtering on goods_id. Because IN tests membership, listing
  // the same goods id twice does not repeat any row.
  public final ArrayList<AssPackageGoodsEntity> getByGoodsIds(final long deptId, final List<Long> goodsIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM ass_package_goods WHERE goods_id IN (");
    final int _inputSize = goodsIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // One argument per goods id plus one for dept_id, so two ids give three.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : goodsIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 1 + _inputSize;
    // dept_id is bound last because its placeholder comes after the IN list in the SQL text.
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfPackageId = CursorUtil.getColumnIndexOrThrow(_cursor, "package_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfGoodsName = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_name");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final ArrayList<AssPackageGoodsEntity> _result = new ArrayList<AssPackageGoodsEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AssPackageGoodsEntity _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final Long _tmpPackageId;
        if (_cursor.isNull(_cursorIndexOfPackageId)) {
          _tmpPackageId = null;
        } else {
          _tmpPackageId = _cursor.getLong(_cursorIndexOfPackageId);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        final Integer _tmpQuantity;
        if (_cursor.isNull(_cursorIndexOfQuantity)) {
          _tmpQuantity = null;
        } else {
          _tmpQuantity = _cursor.getInt(_cursorIndexOfQuantity);
        }
        final BigDecimal _tmpPrice;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        _tmpPrice = TypeUtils$1.toBigDecimal(_tmp);
        final String _tmpGoodsName;
        if (_cursor.isNull(_cursorIndexOfGoodsName)) {
          _tmpGoodsName = null;
        } else {
          _tmpGoodsName = _cursor.getString(_cursorIndexOfGoodsName);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        _item_1 = new AssPackageGoodsEntity(_tmpId,_tmpDeptId,_tmpPackageId,_tmpGoodsId,_tmpQuantity,_tmpPrice,_tmpGoodsName,_tmpStallId);
        _result.add(_item_1);
      }
      // The list is returned before finally runs, so the caller receives fully built entities
      // after the cursor has been closed.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
