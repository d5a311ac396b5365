/*
 * Reads and writes rows of the ass_goods_specification table for the Room database held in __db,
 * always filtered by a dept_id. The two write methods wrap the adapter built in the constructor in
 * a database transaction, so a failed call leaves no partial change. The three read methods share
 * one pattern: bind the arguments to a pooled RoomSQLiteQuery, run it, look up each column index
 * by name, and build one AssGoodsSpecificationEntity per row. Nullable columns are checked with
 * isNull before reading, and 0/1 integer columns become Boolean. Each cursor and statement is
 * released in a finally block, even when the mapping throws.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreEntityInsertAdapter;
import com.selvero.xyxpos.core.data.db.TransitionStateStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class AssGoodsSpecificationDao_Impl implements AssGoodsSpecificationDao {
  /**
   * Database shared by every method here; each call asserts, queries or opens its transaction on
   * this same instance.
   */
  public final CoreRoomDatabase_Impl __db;

  /**
   * Writes the rows passed to insertAll; insertAll runs it inside a transaction on __db.
   */
  public final CoreEntityInsertAdapter __insertionAdapterOfAssGoodsSpecificationEntity;

  /**
   * Handles the single entity passed to delete, inside the transaction that delete opens.
   */
  public final EntityStatementAdapter __deletionAdapterOfAssGoodsSpecificationEntity;

  public final EntityStatementAdapter __updateAdapterOfAssGoodsSpecificationEntity;

  /**
   * Builds the write adapters once, so each insertAll or delete call reuses the same objects
   * instead of creating new ones.
   */
  public AssGoodsSpecificationDao_Impl(CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfAssGoodsSpecificationEntity = new CoreEntityInsertAdapter(this, __db, 6);
    this.__deletionAdapterOfAssGoodsSpecificationEntity = new EntityStatementAdapter(__db, 10);
    this.__updateAdapterOfAssGoodsSpecificationEntity = new EntityStatementAdapter(this, __db, 11);
    new TransitionStateStatement(__db, 8);
  }

  @Override
  public void insertAll(final List<AssGoodsSpecificationEntity> specList) {
    // The assertion runs before the transaction opens, so a call from the wrong context fails
    // before any write is started.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAssGoodsSpecificationEntity.insert(specList);
      // This is reached only if insert returns normally. If insert throws, the flag stays unset
      // and endTransaction in the finally block rolls back every row in the batch, so a list is
      // stored whole or not at all.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final AssGoodsSpecificationEntity spec) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The delete goes through the same begin, mark-successful, end sequence as insertAll, so a
      // thrown exception rolls it back.
      __deletionAdapterOfAssGoodsSpecificationEntity.handle(spec);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the row that matches both id and deptId, or null when there is none. The same id under
   * another dept_id is never returned.
   */
  @Override
  public AssGoodsSpecificationEntity getById(final long id, final long deptId) {
    final String _sql = "SELECT * FROM ass_goods_specification WHERE id = ? AND dept_id = ? LIMIT 1";
    // The pooled statement is sized for exactly two arguments. Binding is 1-based: index 1 fills
    // the id placeholder and index 2 the dept_id placeholder, in the order they appear in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // Indexes are resolved by column name, so the mapping does not depend on the column order
      // that SELECT * returns. If a named column is absent, getColumnIndexOrThrow throws before
      // any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfSpecificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "specification_id");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfCostPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "cost_price");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfStockStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "stock_strategy");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final AssGoodsSpecificationEntity _result;
      // Because of LIMIT 1 the cursor holds at most one row. If moveToFirst finds none, the method
      // returns null instead of throwing.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpGoodsId;
        _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        final String _tmpCover;
        // A SQL NULL in cover stays a Java null. The check comes first because getString alone
        // would not tell a NULL apart from a stored value.
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final long _tmpSpecificationId;
        _tmpSpecificationId = _cursor.getLong(_cursorIndexOfSpecificationId);
        final BigDecimal _tmpPrice;
        // The price is read as text, or null for a NULL column, and that value goes unchanged to
        // TypeUtils$1.toBigDecimal. vip_price and cost_price below use the same two steps.
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        _tmpPrice = TypeUtils$1.toBigDecimal(_tmp);
        final BigDecimal _tmpVipPrice;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfVipPrice);
        }
        _tmpVipPrice = TypeUtils$1.toBigDecimal(_tmp_1);
        final Boolean _tmpDiscountStatus;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        // This converts an integer column into a three-state Boolean. NULL gives null, 0 gives
        // false, and any other value gives true, so a stored 2 reads as true. The status column
        // below uses the same rule.
        if (_tmp_2 == null) {
          _tmpDiscountStatus = null;
        } else {
          _tmpDiscountStatus = _tmp_2 != 0;
        }
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          // discount_rate stays a nullable Integer with no conversion, so a NULL is never turned
          // into 0.
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final BigDecimal _tmpCostPrice;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfCostPrice)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfCostPrice);
        }
        _tmpCostPrice = TypeUtils$1.toBigDecimal(_tmp_3);
        final Boolean _tmpStatus;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
        }
        if (_tmp_4 == null) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _tmp_4 != 0;
        }
        final String _tmpStockStrategy;
        if (_cursor.isNull(_cursorIndexOfStockStrategy)) {
          _tmpStockStrategy = null;
        } else {
          _tmpStockStrategy = _cursor.getString(_cursorIndexOfStockStrategy);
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
        // The arguments must follow the entity constructor's parameter order. Swapping two values
        // of the same type, such as price and vip_price, would compile but store the numbers in
        // the wrong fields.
        _result = new AssGoodsSpecificationEntity(_tmpId,_tmpDeptId,_tmpGoodsId,_tmpCover,_tmpSpecificationId,_tmpPrice,_tmpVipPrice,_tmpDiscountStatus,_tmpDiscountRate,_tmpCostPrice,_tmpStatus,_tmpStockStrategy,_tmpCreateBy,_tmpCreateTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released in the finally block, even if mapping
      // throws. Releasing hands the RoomSQLiteQuery back to Room's pool, so it must not be used
      // after this point.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every row for deptId as a new list. When nothing matches, the list is empty, never
   * null.
   */
  @Override
  public ArrayList<AssGoodsSpecificationEntity> getAll(final long deptId) {
    final String _sql = "SELECT * FROM ass_goods_specification WHERE dept_id = ?";
    // One argument, bound at index 1, fills the only placeholder, dept_id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfSpecificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "specification_id");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfCostPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "cost_price");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfStockStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "stock_strategy");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      // The list is sized to the cursor's row count up front, so adding the rows does not make it
      // grow.
      final ArrayList<AssGoodsSpecificationEntity> _result = new ArrayList<AssGoodsSpecificationEntity>(_cursor.getCount());
      // A fresh cursor sits before the first row, so moveToNext visits each row once and the loop
      // does not run on an empty result.
      while (_cursor.moveToNext()) {
        final AssGoodsSpecificationEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpGoodsId;
        _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final long _tmpSpecificationId;
        _tmpSpecificationId = _cursor.getLong(_cursorIndexOfSpecificationId);
        final BigDecimal _tmpPrice;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        _tmpPrice = TypeUtils$1.toBigDecimal(_tmp);
        final BigDecimal _tmpVipPrice;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfVipPrice);
        }
        _tmpVipPrice = TypeUtils$1.toBigDecimal(_tmp_1);
        final Boolean _tmpDiscountStatus;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        if (_tmp_2 == null) {
          _tmpDiscountStatus = null;
        } else {
          _tmpDiscountStatus = _tmp_2 != 0;
        }
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final BigDecimal _tmpCostPrice;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfCostPrice)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfCostPrice);
        }
        _tmpCostPrice = TypeUtils$1.toBigDecimal(_tmp_3);
        final Boolean _tmpStatus;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
        }
        if (_tmp_4 == null) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _tmp_4 != 0;
        }
        final String _tmpStockStrategy;
        if (_cursor.isNull(_cursorIndexOfStockStrategy)) {
          _tmpStockStrategy = null;
        } else {
          _tmpStockStrategy = _cursor.getString(_cursorIndexOfStockStrategy);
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
        // Each row produces a new entity. The column mapping matches getById exactly, so a row
        // read here equals the same row read by id.
        _item = new AssGoodsSpecificationEntity(_tmpId,_tmpDeptId,_tmpGoodsId,_tmpCover,_tmpSpecificationId,_tmpPrice,_tmpVipPrice,_tmpDiscountStatus,_tmpDiscountRate,_tmpCostPrice,_tmpStatus,_tmpStockStrategy,_tmpCreateBy,_tmpCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the rows for deptId whose goods_id is in goodsIds, as a list that may be empty. The
   * SQL text is built per call, because the number of placeholders depends on how many ids are
   * passed.
   */
  @Override
  public ArrayList<AssGoodsSpecificationEntity> getByGoodsIds(final long deptId,
      final List<Long> goodsIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM ass_goods_specification WHERE goods_id IN (");
    final int _inputSize = goodsIds.size();
    // appendPlaceholders writes one comma-separated "?" per id. With three ids the query becomes
    // "... goods_id IN (?,?,?) AND dept_id = ?".
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // There is one argument per id plus one for dept_id. Three ids give 4 arguments, so the
    // statement gets exactly as many slots as the SQL has placeholders.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : goodsIds) {
      // A null element is bound as SQL NULL. In an IN list, NULL equals nothing, so that slot
      // never matches a row, though the other ids still can.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        // Each non-null id is unboxed to a long and bound at the next index, in list order.
        // Duplicate ids just fill extra slots and cannot return the same row twice.
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // dept_id takes the last slot, right after the ids. With three ids that is index 4, and with
    // an empty list it is index 1.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfSpecificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "specification_id");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfCostPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "cost_price");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfStockStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "stock_strategy");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      // The list is sized from the cursor's row count, as in getAll. Rows come back in the order
      // the query returns them, not in the order of goodsIds.
      final ArrayList<AssGoodsSpecificationEntity> _result = new ArrayList<AssGoodsSpecificationEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AssGoodsSpecificationEntity _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final long _tmpGoodsId;
        _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final long _tmpSpecificationId;
        _tmpSpecificationId = _cursor.getLong(_cursorIndexOfSpecificationId);
        final BigDecimal _tmpPrice;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        _tmpPrice = TypeUtils$1.toBigDecimal(_tmp);
        final BigDecimal _tmpVipPrice;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfVipPrice);
        }
        _tmpVipPrice = TypeUtils$1.toBigDecimal(_tmp_1);
        final Boolean _tmpDiscountStatus;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        if (_tmp_2 == null) {
          // The Boolean mapping is the same here as in getById: NULL gives null, 0 gives false,
          // and anything else gives true.
          _tmpDiscountStatus = null;
        } else {
          _tmpDiscountStatus = _tmp_2 != 0;
        }
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final BigDecimal _tmpCostPrice;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfCostPrice)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfCostPrice);
        }
        _tmpCostPrice = TypeUtils$1.toBigDecimal(_tmp_3);
        final Boolean _tmpStatus;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
        }
        if (_tmp_4 == null) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _tmp_4 != 0;
        }
        final String _tmpStockStrategy;
        if (_cursor.isNull(_cursorIndexOfStockStrategy)) {
          _tmpStockStrategy = null;
        } else {
          _tmpStockStrategy = _cursor.getString(_cursorIndexOfStockStrategy);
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
        // Constructor arguments follow the same order as in getById and getAll, so all three reads
        // build identical entities from identical rows.
        _item_1 = new AssGoodsSpecificationEntity(_tmpId,_tmpDeptId,_tmpGoodsId,_tmpCover,_tmpSpecificationId,_tmpPrice,_tmpVipPrice,_tmpDiscountStatus,_tmpDiscountRate,_tmpCostPrice,_tmpStatus,_tmpStockStrategy,_tmpCreateBy,_tmpCreateTime);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The cursor is closed and the per-call statement released in the finally block, whether the
      // loop finishes or throws.
      _cursor.close();
      _statement.release();
    }
  }
}
