/*
 * Reads and writes the order_goods_item table one department at a time, using the database handle
 * given to the constructor. insertAll passes a whole list to the adapter held in
 * __insertionAdapterOfOrderGoodsItemEntity inside one transaction. deleteByOrderId binds an order
 * id and a department id into a shared prepared statement and runs it in its own transaction. The
 * three getters skip any item whose parent order_info row in the same department has is_deleted =
 * 1. Each getter binds its arguments, opens a cursor and resolves every column index by name once,
 * then builds an OrderGoodsItemEntity per row from nullable longs, ints, strings, 0/1 flags and
 * decimals read as text. Cursors are closed and statements released in finally blocks, so a call
 * that throws after its try block begins still hands back what it acquired.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.TransitionStateStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The class holds no mutable state of its own: all three fields are final and set once in the
 * constructor, and every method works only through them and its own locals.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OrderGoodsItemDao_Impl implements OrderGoodsItemDao {
  // Database handle used by every method for the suspending-transaction check, for transactions
  // and for queries; the same object is passed to the adapter and the delete statement built in
  // the constructor.
  public final CoreRoomDatabase_Impl __db;

  // insertAll calls only this object's insert(List) method, and it is the only way this class
  // writes rows into the table.
  public final SyncLedgerInsertionAdapter __insertionAdapterOfOrderGoodsItemEntity;

  // Reusable delete statement; deleteByOrderId pairs each acquire() with a release() in its
  // finally block, so the statement is handed back even when the delete throws.
  public final TransitionStateStatement __preparedStmtOfDeleteByOrderId;

  // Builds the objects the methods depend on from the supplied database; the constructor makes no
  // query or transaction call on the handle itself.
  public OrderGoodsItemDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    // __db is assigned on the line above first, so the adapter, which is handed this DAO as well
    // as the database, sees a set __db field if it reads one.
    this.__insertionAdapterOfOrderGoodsItemEntity = new SyncLedgerInsertionAdapter(this, __db, 4);
    // Created but never kept or used by this DAO.
    new GoodsUnitDao_Impl$2(__db, 26);
    // This one also receives this DAO, unlike the instance above, but its reference is dropped as
    // well, so any effect it has can only come from running its constructor.
    new GoodsUnitDao_Impl$2(this, __db, 27);
    // deleteByOrderId binds order id to parameter 1 and department id to parameter 2, so the SQL
    // behind this statement must list its placeholders in that order.
    this.__preparedStmtOfDeleteByOrderId = new TransitionStateStatement(__db, 29);
  }

  // Writes the whole list as one unit: if the adapter throws partway, the transaction ends without
  // being marked successful and every row this call already wrote is rolled back together.
  @Override
  public void insertAll(final List<OrderGoodsItemEntity> entities) {
    // The check runs before beginTransaction, so if it rejects the call there is no open
    // transaction left that would need ending.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every entity is written inside the open transaction; how the adapter treats a row whose
      // key already exists is decided by the adapter, not here.
      __insertionAdapterOfOrderGoodsItemEntity.insert(entities);
      // Success is marked only after insert returns. An exception skips this line, and
      // endTransaction in the finally block then discards the writes instead of committing them.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on both the normal and the exceptional path, committing when marked successful and
      // rolling back otherwise; without it the transaction would stay open on the connection.
      __db.endTransaction();
    }
  }

  // The row count from executeUpdateDelete is discarded, so a call that matches no rows finishes
  // quietly and the caller cannot tell zero deletions from many.
  @Override
  public void deleteByOrderId(final long orderId, final long deptId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired once per call and bound before the transaction starts; the finally
    // block below returns it after the transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOrderId.acquire();
    int _argIndex = 1;
    // SQLite parameters are numbered from 1, so index 1 is the first placeholder, and orderId
    // fills it.
    _stmt.bindLong(_argIndex, orderId);
    _argIndex = 2;
    // deptId fills the second placeholder. Both values are longs, so swapping these two binds
    // would still compile and run but would delete by the wrong keys.
    _stmt.bindLong(_argIndex, deptId);
    // The transaction is opened only after binding, so just the execute step runs inside it.
    __db.beginTransaction();
    try {
      // If the delete throws, control jumps to finally without the success mark, and the
      // transaction rolls back.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // The transaction ends first and the statement is released second, and both steps run
      // whether the delete succeeded or threw.
      __db.endTransaction();
      // Matches the acquire above; it runs on every path out of the try block, including an
      // exception from executeUpdateDelete.
      __preparedStmtOfDeleteByOrderId.release(_stmt);
    }
  }

  // Returns all items of one order in one department unless that order's own order_info row is
  // flagged deleted. The list is ordered by detail_id, then id, and is empty rather than null when
  // nothing matches.
  @Override
  public ArrayList<OrderGoodsItemEntity> getByOrderId(final long orderId, final long deptId) {
    // NOT EXISTS drops an item only when an order_info row with the same id and dept_id has
    // is_deleted = 1. An item with no such row, or whose parent has is_deleted 0 or NULL, is kept.
    // The 2 is the number of placeholders.
    final RoomSQLiteQuery _internalObserverQuery = RoomSQLiteQuery.acquire("SELECT * FROM order_goods_item WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_goods_item.order_id AND parent.dept_id = order_goods_item.dept_id AND parent.is_deleted = 1) AND order_id = ? AND dept_id = ? ORDER BY detail_id ASC, id ASC", 2);
    int _argIndex = 1;
    // orderId fills the order_id = ? placeholder, which appears after the subquery in the SQL
    // text.
    _internalObserverQuery.bindLong(_argIndex, orderId);
    _argIndex = 2;
    // deptId fills dept_id = ?. The parent check compares order_info.dept_id with the item's own
    // dept_id, so it also applies to this department only.
    _internalObserverQuery.bindLong(_argIndex, deptId);
    // The check runs after binding and before the cursor is opened, so it guards only the database
    // access, not the in-memory binding work.
    __db.assertNotSuspendingTransaction();
    // This method owns the cursor opened here and must close it, which the finally block does on
    // every path.
    final Cursor _cursor = __db.query(_internalObserverQuery, null);
    try {
      // Each index is looked up by name once before the loop, so the per-row reads below are
      // positional. A missing column makes getColumnIndexOrThrow throw, and the finally block
      // still closes the cursor.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDetailId = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfDiscountPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_price");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final int _cursorIndexOfHasSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "has_specification");
      final int _cursorIndexOfHasIngredient = CursorUtil.getColumnIndexOrThrow(_cursor, "has_ingredient");
      final int _cursorIndexOfIngredientLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_limit");
      // This column is spelled haspractice with no underscore, unlike its neighbours, so any
      // rename of the column must keep this exact spelling or the lookup throws.
      final int _cursorIndexOfHasPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "haspractice");
      final int _cursorIndexOfRequiredPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "required_practice");
      final int _cursorIndexOfPracticeMultiple = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_multiple");
      final int _cursorIndexOfWeightDishes = CursorUtil.getColumnIndexOrThrow(_cursor, "weight_dishes");
      final int _cursorIndexOfExclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "exclusive");
      final int _cursorIndexOfIngredientItems = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_items");
      final int _cursorIndexOfPracticeItems = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_items");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfMakeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "make_time");
      final int _cursorIndexOfMaxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "max_count");
      final int _cursorIndexOfDateRange = CursorUtil.getColumnIndexOrThrow(_cursor, "date_range");
      final int _cursorIndexOfWeekRange = CursorUtil.getColumnIndexOrThrow(_cursor, "week_range");
      final int _cursorIndexOfTimeRange = CursorUtil.getColumnIndexOrThrow(_cursor, "time_range");
      final int _cursorIndexOfTempPriceChange = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_price_change");
      final int _cursorIndexOfUsedDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "used_discount");
      final int _cursorIndexOfMinCount = CursorUtil.getColumnIndexOrThrow(_cursor, "min_count");
      final int _cursorIndexOfIncrementCount = CursorUtil.getColumnIndexOrThrow(_cursor, "increment_count");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
      final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
      final int _cursorIndexOfServeMeal = CursorUtil.getColumnIndexOrThrow(_cursor, "serve_meal");
      final int _cursorIndexOfKdsprocess = CursorUtil.getColumnIndexOrThrow(_cursor, "kdsprocess");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfMealedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mealed_count");
      final int _cursorIndexOfRefundCount = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_count");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfSpecId = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_id");
      final int _cursorIndexOfPracticeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_amount");
      final int _cursorIndexOfIngredientAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_amount");
      final int _cursorIndexOfRushStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "rush_status");
      final int _cursorIndexOfRushTime = CursorUtil.getColumnIndexOrThrow(_cursor, "rush_time");
      final int _cursorIndexOfSpecName = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_name");
      // Sized to the cursor's row count up front. With zero rows the loop body never runs and this
      // empty list is what is returned.
      final ArrayList<OrderGoodsItemEntity> _result = new ArrayList<OrderGoodsItemEntity>(_cursor.getCount());
      // The cursor starts before the first row, so the first moveToNext lands on row one and the
      // loop stops after the last row.
      while (_cursor.moveToNext()) {
        final OrderGoodsItemEntity _item;
        final Long _tmpId;
        // Every column is tested with isNull before it is read, because the primitive getters
        // cannot return null while the entity takes boxed values. This keeps a NULL id as null
        // instead of some number.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDetailId;
        if (_cursor.isNull(_cursorIndexOfDetailId)) {
          _tmpDetailId = null;
        } else {
          // detail_id is the first sort key of this query, and it is read back as a nullable Long
          // like id.
          _tmpDetailId = _cursor.getLong(_cursorIndexOfDetailId);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        // String columns use the same isNull guard, so a NULL cell becomes null explicitly rather
        // than depending on what getString does with it.
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmpCategoryId;
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null;
        } else {
          _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        }
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        // Prices are read as text and not with getDouble, so the value never passes through a Java
        // double before it becomes a BigDecimal.
        final BigDecimal _tmpPrice;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        // A NULL price reaches the converter as null, so what a missing price becomes is decided
        // entirely by TypeUtils$1.toBigDecimal.
        _tmpPrice = TypeUtils$1.toBigDecimal(_tmp);
        final BigDecimal _tmpDiscountPrice;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDiscountPrice)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfDiscountPrice);
        }
        // discount_price goes through the same text-then-convert path as price, so both share the
        // converter's handling of nulls and formats.
        _tmpDiscountPrice = TypeUtils$1.toBigDecimal(_tmp_1);
        final BigDecimal _tmpVipPrice;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfVipPrice);
        }
        _tmpVipPrice = TypeUtils$1.toBigDecimal(_tmp_2);
        final Boolean _tmpDiscountStatus;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        // SQLite has no boolean type, so flags come back as ints. NULL stays null, 0 becomes
        // false, and any other value, such as 1, 2 or -1, becomes true.
        _tmpDiscountStatus = _tmp_3 == null ? null : Boolean.valueOf(_tmp_3 != 0);
        // discount_rate is passed through as a nullable Integer with no range check, so whatever
        // number is stored reaches the entity unchanged.
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final Long _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getLong(_cursorIndexOfUnitId);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        final Boolean _tmpHasSpecification;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfHasSpecification)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfHasSpecification);
        }
        // has_specification follows the same three-way rule as discount_status: 1 gives true, 0
        // gives false and NULL gives null. Callers therefore have to handle a null flag as well as
        // the two booleans.
        _tmpHasSpecification = _tmp_4 == null ? null : Boolean.valueOf(_tmp_4 != 0);
        final Boolean _tmpHasIngredient;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfHasIngredient)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfHasIngredient);
        }
        _tmpHasIngredient = _tmp_5 == null ? null : Boolean.valueOf(_tmp_5 != 0);
        final Boolean _tmpIngredientLimit;
        final Integer _tmp_6;
        if (_cursor.isNull(_cursorIndexOfIngredientLimit)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getInt(_cursorIndexOfIngredientLimit);
        }
        _tmpIngredientLimit = _tmp_6 == null ? null : Boolean.valueOf(_tmp_6 != 0);
        final Boolean _tmpHasPractice;
        final Integer _tmp_7;
        if (_cursor.isNull(_cursorIndexOfHasPractice)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getInt(_cursorIndexOfHasPractice);
        }
        _tmpHasPractice = _tmp_7 == null ? null : Boolean.valueOf(_tmp_7 != 0);
        final Boolean _tmpRequiredPractice;
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfRequiredPractice)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfRequiredPractice);
        }
        _tmpRequiredPractice = _tmp_8 == null ? null : Boolean.valueOf(_tmp_8 != 0);
        final Boolean _tmpPracticeMultiple;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfPracticeMultiple)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfPracticeMultiple);
        }
        _tmpPracticeMultiple = _tmp_9 == null ? null : Boolean.valueOf(_tmp_9 != 0);
        final Boolean _tmpWeightDishes;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfWeightDishes)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfWeightDishes);
        }
        _tmpWeightDishes = _tmp_10 == null ? null : Boolean.valueOf(_tmp_10 != 0);
        final Boolean _tmpExclusive;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfExclusive)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfExclusive);
        }
        _tmpExclusive = _tmp_11 == null ? null : Boolean.valueOf(_tmp_11 != 0);
        // ingredient_items stays raw text. Nothing in this method parses it, so its inner format
        // is never checked here.
        final String _tmpIngredientItems;
        if (_cursor.isNull(_cursorIndexOfIngredientItems)) {
          _tmpIngredientItems = null;
        } else {
          _tmpIngredientItems = _cursor.getString(_cursorIndexOfIngredientItems);
        }
        final String _tmpPracticeItems;
        if (_cursor.isNull(_cursorIndexOfPracticeItems)) {
          _tmpPracticeItems = null;
        } else {
          _tmpPracticeItems = _cursor.getString(_cursorIndexOfPracticeItems);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        // make_time is read as a nullable Integer, so a value outside the int range would not come
        // back as stored.
        final Integer _tmpMakeTime;
        if (_cursor.isNull(_cursorIndexOfMakeTime)) {
          _tmpMakeTime = null;
        } else {
          _tmpMakeTime = _cursor.getInt(_cursorIndexOfMakeTime);
        }
        final Integer _tmpMaxCount;
        if (_cursor.isNull(_cursorIndexOfMaxCount)) {
          _tmpMaxCount = null;
        } else {
          _tmpMaxCount = _cursor.getInt(_cursorIndexOfMaxCount);
        }
        // date_range, week_range and time_range are all kept as plain strings, with no date or
        // time parsing in this DAO.
        final String _tmpDateRange;
        if (_cursor.isNull(_cursorIndexOfDateRange)) {
          _tmpDateRange = null;
        } else {
          _tmpDateRange = _cursor.getString(_cursorIndexOfDateRange);
        }
        final String _tmpWeekRange;
        if (_cursor.isNull(_cursorIndexOfWeekRange)) {
          _tmpWeekRange = null;
        } else {
          _tmpWeekRange = _cursor.getString(_cursorIndexOfWeekRange);
        }
        final String _tmpTimeRange;
        if (_cursor.isNull(_cursorIndexOfTimeRange)) {
          _tmpTimeRange = null;
        } else {
          _tmpTimeRange = _cursor.getString(_cursorIndexOfTimeRange);
        }
        final Boolean _tmpTempPriceChange;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfTempPriceChange)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfTempPriceChange);
        }
        // temp_price_change is another 0/1 flag. For example, a stored 1 becomes Boolean.TRUE and
        // a NULL stays null.
        _tmpTempPriceChange = _tmp_12 == null ? null : Boolean.valueOf(_tmp_12 != 0);
        final Boolean _tmpUsedDiscount;
        final Integer _tmp_13;
        if (_cursor.isNull(_cursorIndexOfUsedDiscount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getInt(_cursorIndexOfUsedDiscount);
        }
        _tmpUsedDiscount = _tmp_13 == null ? null : Boolean.valueOf(_tmp_13 != 0);
        final Integer _tmpMinCount;
        if (_cursor.isNull(_cursorIndexOfMinCount)) {
          _tmpMinCount = null;
        } else {
          _tmpMinCount = _cursor.getInt(_cursorIndexOfMinCount);
        }
        final Integer _tmpIncrementCount;
        if (_cursor.isNull(_cursorIndexOfIncrementCount)) {
          _tmpIncrementCount = null;
        } else {
          _tmpIncrementCount = _cursor.getInt(_cursorIndexOfIncrementCount);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        // Because the WHERE clause requires order_id = ?, every entity returned here carries the
        // orderId that was passed in.
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpCategoryName;
        if (_cursor.isNull(_cursorIndexOfCategoryName)) {
          _tmpCategoryName = null;
        } else {
          _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
        }
        final String _tmpUnitName;
        if (_cursor.isNull(_cursorIndexOfUnitName)) {
          _tmpUnitName = null;
        } else {
          _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
        }
        final Boolean _tmpServeMeal;
        final Integer _tmp_14;
        if (_cursor.isNull(_cursorIndexOfServeMeal)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getInt(_cursorIndexOfServeMeal);
        }
        _tmpServeMeal = _tmp_14 == null ? null : Boolean.valueOf(_tmp_14 != 0);
        // kdsprocess is read as text exactly as stored, using the lower-case column name as it
        // stands.
        final String _tmpKdsprocess;
        if (_cursor.isNull(_cursorIndexOfKdsprocess)) {
          _tmpKdsprocess = null;
        } else {
          _tmpKdsprocess = _cursor.getString(_cursorIndexOfKdsprocess);
        }
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final BigDecimal _tmpQuantity;
        final String _tmp_15;
        if (_cursor.isNull(_cursorIndexOfQuantity)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getString(_cursorIndexOfQuantity);
        }
        // quantity is a decimal read through text like the prices, so the entity's type allows
        // fractional amounts such as 0.5.
        _tmpQuantity = TypeUtils$1.toBigDecimal(_tmp_15);
        final BigDecimal _tmpMealedCount;
        final String _tmp_16;
        if (_cursor.isNull(_cursorIndexOfMealedCount)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getString(_cursorIndexOfMealedCount);
        }
        _tmpMealedCount = TypeUtils$1.toBigDecimal(_tmp_16);
        final BigDecimal _tmpRefundCount;
        final String _tmp_17;
        if (_cursor.isNull(_cursorIndexOfRefundCount)) {
          _tmp_17 = null;
        } else {
          _tmp_17 = _cursor.getString(_cursorIndexOfRefundCount);
        }
        // refund_count also goes through the converter, so the quantity, mealed and refund counts
        // share the same null and format rules.
        _tmpRefundCount = TypeUtils$1.toBigDecimal(_tmp_17);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          // The WHERE clause guarantees that dept_id here equals the deptId argument on every
          // returned row.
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
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final Long _tmpSpecId;
        if (_cursor.isNull(_cursorIndexOfSpecId)) {
          _tmpSpecId = null;
        } else {
          _tmpSpecId = _cursor.getLong(_cursorIndexOfSpecId);
        }
        final BigDecimal _tmpPracticeAmount;
        final String _tmp_18;
        if (_cursor.isNull(_cursorIndexOfPracticeAmount)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getString(_cursorIndexOfPracticeAmount);
        }
        // practice_amount and ingredient_amount below take the same text-to-BigDecimal path as the
        // price columns.
        _tmpPracticeAmount = TypeUtils$1.toBigDecimal(_tmp_18);
        final BigDecimal _tmpIngredientAmount;
        final String _tmp_19;
        if (_cursor.isNull(_cursorIndexOfIngredientAmount)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getString(_cursorIndexOfIngredientAmount);
        }
        _tmpIngredientAmount = TypeUtils$1.toBigDecimal(_tmp_19);
        final Boolean _tmpRushStatus;
        final Integer _tmp_20;
        if (_cursor.isNull(_cursorIndexOfRushStatus)) {
          _tmp_20 = null;
        } else {
          _tmp_20 = _cursor.getInt(_cursorIndexOfRushStatus);
        }
        _tmpRushStatus = _tmp_20 == null ? null : Boolean.valueOf(_tmp_20 != 0);
        final String _tmpRushTime;
        if (_cursor.isNull(_cursorIndexOfRushTime)) {
          _tmpRushTime = null;
        } else {
          _tmpRushTime = _cursor.getString(_cursorIndexOfRushTime);
        }
        final String _tmpSpecName;
        if (_cursor.isNull(_cursorIndexOfSpecName)) {
          _tmpSpecName = null;
        } else {
          _tmpSpecName = _cursor.getString(_cursorIndexOfSpecName);
        }
        // The 55 values are passed by position in the order the columns were looked up. Adding or
        // reordering an entity constructor parameter without updating this call would shift values
        // into the wrong fields, and same-typed neighbours would not be caught at compile time.
        _item = new OrderGoodsItemEntity(_tmpId,_tmpDetailId,_tmpGoodsId,_tmpName,_tmpCategoryId,_tmpCode,_tmpPrice,_tmpDiscountPrice,_tmpVipPrice,_tmpDiscountStatus,_tmpDiscountRate,_tmpUnitId,_tmpStallId,_tmpHasSpecification,_tmpHasIngredient,_tmpIngredientLimit,_tmpHasPractice,_tmpRequiredPractice,_tmpPracticeMultiple,_tmpWeightDishes,_tmpExclusive,_tmpIngredientItems,_tmpPracticeItems,_tmpRemark,_tmpMakeTime,_tmpMaxCount,_tmpDateRange,_tmpWeekRange,_tmpTimeRange,_tmpTempPriceChange,_tmpUsedDiscount,_tmpMinCount,_tmpIncrementCount,_tmpDescription,_tmpOrderId,_tmpCategoryName,_tmpUnitName,_tmpServeMeal,_tmpKdsprocess,_tmpMealEndTime,_tmpQuantity,_tmpMealedCount,_tmpRefundCount,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpCover,_tmpSpecId,_tmpPracticeAmount,_tmpIngredientAmount,_tmpRushStatus,_tmpRushTime,_tmpSpecName);
        // Rows are added in cursor order, so the list keeps the ORDER BY detail_id ASC, id ASC
        // sequence; in SQLite, NULL detail_id values sort first.
        _result.add(_item);
      }
      // Returned from inside the try block; the finally block still runs afterwards. Each entity
      // already holds copied values, so closing the cursor does not affect the list.
      return _result;
    } finally {
      // The cursor is closed whether the mapping finished or an index lookup or read threw
      // partway.
      _cursor.close();
      // Releases the query object taken from RoomSQLiteQuery.acquire at the top of the method.
      _internalObserverQuery.release();
    }
  }

  // Fetches one item by id within a department. It returns null when no row matches, and also when
  // the row exists but its parent order_info row in the same department is flagged deleted.
  @Override
  public OrderGoodsItemEntity getById(final Long id, final long deptId) {
    // LIMIT 1 caps the cursor at one row. With no ORDER BY, if several rows shared the same id and
    // dept_id, which one is mapped is not fixed by this query.
    final RoomSQLiteQuery _internalObserverQuery = RoomSQLiteQuery.acquire("SELECT * FROM order_goods_item WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_goods_item.order_id AND parent.dept_id = order_goods_item.dept_id AND parent.is_deleted = 1) AND id = ? AND dept_id = ? LIMIT 1", 2);
    int _argIndex = 1;
    // id is a boxed Long passed to bindLong, which takes a long, so a null id throws
    // NullPointerException while unboxing, before any query runs.
    _internalObserverQuery.bindLong(_argIndex, id);
    _argIndex = 2;
    // deptId fills the second placeholder, after id, matching the id = ? AND dept_id = ? order in
    // the SQL.
    _internalObserverQuery.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    // As in getByOrderId, the cursor opened here must be closed by this method, which the finally
    // block does.
    final Cursor _cursor = __db.query(_internalObserverQuery, null);
    try {
      // The column indexes are resolved before the cursor is checked for a row, so a schema
      // mismatch throws here even when the id does not exist.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDetailId = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfDiscountPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_price");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final int _cursorIndexOfHasSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "has_specification");
      final int _cursorIndexOfHasIngredient = CursorUtil.getColumnIndexOrThrow(_cursor, "has_ingredient");
      final int _cursorIndexOfIngredientLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_limit");
      // The same underscore-free haspractice spelling as in getByOrderId; both lookups must change
      // together if the column is renamed.
      final int _cursorIndexOfHasPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "haspractice");
      final int _cursorIndexOfRequiredPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "required_practice");
      final int _cursorIndexOfPracticeMultiple = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_multiple");
      final int _cursorIndexOfWeightDishes = CursorUtil.getColumnIndexOrThrow(_cursor, "weight_dishes");
      final int _cursorIndexOfExclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "exclusive");
      final int _cursorIndexOfIngredientItems = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_items");
      final int _cursorIndexOfPracticeItems = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_items");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfMakeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "make_time");
      final int _cursorIndexOfMaxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "max_count");
      final int _cursorIndexOfDateRange = CursorUtil.getColumnIndexOrThrow(_cursor, "date_range");
      final int _cursorIndexOfWeekRange = CursorUtil.getColumnIndexOrThrow(_cursor, "week_range");
      final int _cursorIndexOfTimeRange = CursorUtil.getColumnIndexOrThrow(_cursor, "time_range");
      final int _cursorIndexOfTempPriceChange = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_price_change");
      final int _cursorIndexOfUsedDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "used_discount");
      final int _cursorIndexOfMinCount = CursorUtil.getColumnIndexOrThrow(_cursor, "min_count");
      final int _cursorIndexOfIncrementCount = CursorUtil.getColumnIndexOrThrow(_cursor, "increment_count");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
      final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
      final int _cursorIndexOfServeMeal = CursorUtil.getColumnIndexOrThrow(_cursor, "serve_meal");
      final int _cursorIndexOfKdsprocess = CursorUtil.getColumnIndexOrThrow(_cursor, "kdsprocess");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfMealedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mealed_count");
      final int _cursorIndexOfRefundCount = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_count");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfSpecId = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_id");
      final int _cursorIndexOfPracticeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_amount");
      final int _cursorIndexOfIngredientAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_amount");
      final int _cursorIndexOfRushStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "rush_status");
      final int _cursorIndexOfRushTime = CursorUtil.getColumnIndexOrThrow(_cursor, "rush_time");
      final int _cursorIndexOfSpecName = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_name");
      // Declared final and assigned in exactly one of the two branches below, so the compiler
      // makes both the found and the not-found paths set it.
      final OrderGoodsItemEntity _result;
      // moveToFirst returns false on an empty cursor, which sends control to the null branch.
      // Otherwise it positions on the single row that LIMIT 1 allows.
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        // Each column is read with the same isNull-then-get pattern as in getByOrderId, so a NULL
        // cell maps to null in the single result too.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDetailId;
        if (_cursor.isNull(_cursorIndexOfDetailId)) {
          _tmpDetailId = null;
        } else {
          _tmpDetailId = _cursor.getLong(_cursorIndexOfDetailId);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmpCategoryId;
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null;
        } else {
          _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        }
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        final BigDecimal _tmpPrice;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        // The price conversion matches the list getters, so an entity fetched by id has the same
        // decimal values as one fetched by order.
        _tmpPrice = TypeUtils$1.toBigDecimal(_tmp);
        final BigDecimal _tmpDiscountPrice;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDiscountPrice)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfDiscountPrice);
        }
        _tmpDiscountPrice = TypeUtils$1.toBigDecimal(_tmp_1);
        final BigDecimal _tmpVipPrice;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfVipPrice);
        }
        _tmpVipPrice = TypeUtils$1.toBigDecimal(_tmp_2);
        final Boolean _tmpDiscountStatus;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        // For example, a stored discount_status of 1 gives Boolean.TRUE, 0 gives FALSE and NULL
        // gives null.
        _tmpDiscountStatus = _tmp_3 == null ? null : Boolean.valueOf(_tmp_3 != 0);
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final Long _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getLong(_cursorIndexOfUnitId);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        final Boolean _tmpHasSpecification;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfHasSpecification)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfHasSpecification);
        }
        // The flag columns here copy the getByOrderId rules exactly; a change to how flags are
        // read has to be made in all three getters.
        _tmpHasSpecification = _tmp_4 == null ? null : Boolean.valueOf(_tmp_4 != 0);
        final Boolean _tmpHasIngredient;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfHasIngredient)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfHasIngredient);
        }
        _tmpHasIngredient = _tmp_5 == null ? null : Boolean.valueOf(_tmp_5 != 0);
        final Boolean _tmpIngredientLimit;
        final Integer _tmp_6;
        if (_cursor.isNull(_cursorIndexOfIngredientLimit)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getInt(_cursorIndexOfIngredientLimit);
        }
        _tmpIngredientLimit = _tmp_6 == null ? null : Boolean.valueOf(_tmp_6 != 0);
        final Boolean _tmpHasPractice;
        final Integer _tmp_7;
        if (_cursor.isNull(_cursorIndexOfHasPractice)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getInt(_cursorIndexOfHasPractice);
        }
        _tmpHasPractice = _tmp_7 == null ? null : Boolean.valueOf(_tmp_7 != 0);
        final Boolean _tmpRequiredPractice;
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfRequiredPractice)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfRequiredPractice);
        }
        _tmpRequiredPractice = _tmp_8 == null ? null : Boolean.valueOf(_tmp_8 != 0);
        final Boolean _tmpPracticeMultiple;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfPracticeMultiple)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfPracticeMultiple);
        }
        _tmpPracticeMultiple = _tmp_9 == null ? null : Boolean.valueOf(_tmp_9 != 0);
        final Boolean _tmpWeightDishes;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfWeightDishes)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfWeightDishes);
        }
        _tmpWeightDishes = _tmp_10 == null ? null : Boolean.valueOf(_tmp_10 != 0);
        final Boolean _tmpExclusive;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfExclusive)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfExclusive);
        }
        _tmpExclusive = _tmp_11 == null ? null : Boolean.valueOf(_tmp_11 != 0);
        final String _tmpIngredientItems;
        if (_cursor.isNull(_cursorIndexOfIngredientItems)) {
          _tmpIngredientItems = null;
        } else {
          // ingredient_items and practice_items are handed on as raw text, unparsed, just as in
          // the list getter.
          _tmpIngredientItems = _cursor.getString(_cursorIndexOfIngredientItems);
        }
        final String _tmpPracticeItems;
        if (_cursor.isNull(_cursorIndexOfPracticeItems)) {
          _tmpPracticeItems = null;
        } else {
          _tmpPracticeItems = _cursor.getString(_cursorIndexOfPracticeItems);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final Integer _tmpMakeTime;
        if (_cursor.isNull(_cursorIndexOfMakeTime)) {
          _tmpMakeTime = null;
        } else {
          _tmpMakeTime = _cursor.getInt(_cursorIndexOfMakeTime);
        }
        final Integer _tmpMaxCount;
        if (_cursor.isNull(_cursorIndexOfMaxCount)) {
          _tmpMaxCount = null;
        } else {
          _tmpMaxCount = _cursor.getInt(_cursorIndexOfMaxCount);
        }
        final String _tmpDateRange;
        if (_cursor.isNull(_cursorIndexOfDateRange)) {
          _tmpDateRange = null;
        } else {
          _tmpDateRange = _cursor.getString(_cursorIndexOfDateRange);
        }
        final String _tmpWeekRange;
        if (_cursor.isNull(_cursorIndexOfWeekRange)) {
          _tmpWeekRange = null;
        } else {
          _tmpWeekRange = _cursor.getString(_cursorIndexOfWeekRange);
        }
        final String _tmpTimeRange;
        if (_cursor.isNull(_cursorIndexOfTimeRange)) {
          _tmpTimeRange = null;
        } else {
          _tmpTimeRange = _cursor.getString(_cursorIndexOfTimeRange);
        }
        final Boolean _tmpTempPriceChange;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfTempPriceChange)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfTempPriceChange);
        }
        _tmpTempPriceChange = _tmp_12 == null ? null : Boolean.valueOf(_tmp_12 != 0);
        final Boolean _tmpUsedDiscount;
        final Integer _tmp_13;
        if (_cursor.isNull(_cursorIndexOfUsedDiscount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getInt(_cursorIndexOfUsedDiscount);
        }
        _tmpUsedDiscount = _tmp_13 == null ? null : Boolean.valueOf(_tmp_13 != 0);
        final Integer _tmpMinCount;
        if (_cursor.isNull(_cursorIndexOfMinCount)) {
          _tmpMinCount = null;
        } else {
          _tmpMinCount = _cursor.getInt(_cursorIndexOfMinCount);
        }
        final Integer _tmpIncrementCount;
        if (_cursor.isNull(_cursorIndexOfIncrementCount)) {
          _tmpIncrementCount = null;
        } else {
          _tmpIncrementCount = _cursor.getInt(_cursorIndexOfIncrementCount);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          // order_id is not filtered on in this query, so this is where a caller learns which
          // order the fetched item belongs to.
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpCategoryName;
        if (_cursor.isNull(_cursorIndexOfCategoryName)) {
          _tmpCategoryName = null;
        } else {
          _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
        }
        final String _tmpUnitName;
        if (_cursor.isNull(_cursorIndexOfUnitName)) {
          _tmpUnitName = null;
        } else {
          _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
        }
        final Boolean _tmpServeMeal;
        final Integer _tmp_14;
        if (_cursor.isNull(_cursorIndexOfServeMeal)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getInt(_cursorIndexOfServeMeal);
        }
        _tmpServeMeal = _tmp_14 == null ? null : Boolean.valueOf(_tmp_14 != 0);
        final String _tmpKdsprocess;
        if (_cursor.isNull(_cursorIndexOfKdsprocess)) {
          _tmpKdsprocess = null;
        } else {
          _tmpKdsprocess = _cursor.getString(_cursorIndexOfKdsprocess);
        }
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final BigDecimal _tmpQuantity;
        final String _tmp_15;
        if (_cursor.isNull(_cursorIndexOfQuantity)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getString(_cursorIndexOfQuantity);
        }
        // quantity is converted from text to BigDecimal in the same way as the counts that follow.
        _tmpQuantity = TypeUtils$1.toBigDecimal(_tmp_15);
        final BigDecimal _tmpMealedCount;
        final String _tmp_16;
        if (_cursor.isNull(_cursorIndexOfMealedCount)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getString(_cursorIndexOfMealedCount);
        }
        _tmpMealedCount = TypeUtils$1.toBigDecimal(_tmp_16);
        final BigDecimal _tmpRefundCount;
        final String _tmp_17;
        if (_cursor.isNull(_cursorIndexOfRefundCount)) {
          _tmp_17 = null;
        } else {
          _tmp_17 = _cursor.getString(_cursorIndexOfRefundCount);
        }
        _tmpRefundCount = TypeUtils$1.toBigDecimal(_tmp_17);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          // dept_id always equals the deptId argument here, because of the WHERE clause.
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
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final Long _tmpSpecId;
        if (_cursor.isNull(_cursorIndexOfSpecId)) {
          _tmpSpecId = null;
        } else {
          _tmpSpecId = _cursor.getLong(_cursorIndexOfSpecId);
        }
        final BigDecimal _tmpPracticeAmount;
        final String _tmp_18;
        if (_cursor.isNull(_cursorIndexOfPracticeAmount)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getString(_cursorIndexOfPracticeAmount);
        }
        _tmpPracticeAmount = TypeUtils$1.toBigDecimal(_tmp_18);
        final BigDecimal _tmpIngredientAmount;
        final String _tmp_19;
        if (_cursor.isNull(_cursorIndexOfIngredientAmount)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getString(_cursorIndexOfIngredientAmount);
        }
        _tmpIngredientAmount = TypeUtils$1.toBigDecimal(_tmp_19);
        final Boolean _tmpRushStatus;
        final Integer _tmp_20;
        if (_cursor.isNull(_cursorIndexOfRushStatus)) {
          _tmp_20 = null;
        } else {
          _tmp_20 = _cursor.getInt(_cursorIndexOfRushStatus);
        }
        _tmpRushStatus = _tmp_20 == null ? null : Boolean.valueOf(_tmp_20 != 0);
        final String _tmpRushTime;
        if (_cursor.isNull(_cursorIndexOfRushTime)) {
          _tmpRushTime = null;
        } else {
          _tmpRushTime = _cursor.getString(_cursorIndexOfRushTime);
        }
        final String _tmpSpecName;
        if (_cursor.isNull(_cursorIndexOfSpecName)) {
          _tmpSpecName = null;
        } else {
          _tmpSpecName = _cursor.getString(_cursorIndexOfSpecName);
        }
        // Builds the single entity with the same 55 positional arguments as getByOrderId, so the
        // two mappings must be kept in step.
        _result = new OrderGoodsItemEntity(_tmpId,_tmpDetailId,_tmpGoodsId,_tmpName,_tmpCategoryId,_tmpCode,_tmpPrice,_tmpDiscountPrice,_tmpVipPrice,_tmpDiscountStatus,_tmpDiscountRate,_tmpUnitId,_tmpStallId,_tmpHasSpecification,_tmpHasIngredient,_tmpIngredientLimit,_tmpHasPractice,_tmpRequiredPractice,_tmpPracticeMultiple,_tmpWeightDishes,_tmpExclusive,_tmpIngredientItems,_tmpPracticeItems,_tmpRemark,_tmpMakeTime,_tmpMaxCount,_tmpDateRange,_tmpWeekRange,_tmpTimeRange,_tmpTempPriceChange,_tmpUsedDiscount,_tmpMinCount,_tmpIncrementCount,_tmpDescription,_tmpOrderId,_tmpCategoryName,_tmpUnitName,_tmpServeMeal,_tmpKdsprocess,_tmpMealEndTime,_tmpQuantity,_tmpMealedCount,_tmpRefundCount,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpCover,_tmpSpecId,_tmpPracticeAmount,_tmpIngredientAmount,_tmpRushStatus,_tmpRushTime,_tmpSpecName);
      } else {
        // A missing row, or a row whose parent order is flagged deleted, gives null rather than an
        // exception.
        _result = null;
      }
      // The value is returned from inside try, and the cursor is still closed by the finally block
      // before control reaches the caller.
      return _result;
    } finally {
      // Closing the cursor and then releasing the query happens on both the null path and the
      // found path, and also when an exception is thrown.
      _cursor.close();
      _internalObserverQuery.release();
    }
  }

  // Fetches items for several orders of one department in a single query. deptId comes first in
  // the signature but is bound last in the SQL, and results come back grouped by order_id, which
  // is the first sort key.
  @Override
  public ArrayList<OrderGoodsItemEntity> getByOrderIds(final long deptId, final List<Long> orderIds) {
    // The fixed text ends with the opening parenthesis of the IN list. Placeholders are appended
    // next, so the final SQL depends on how many ids are passed.
    final StringBuilder _stringBuilder = new StringBuilder("SELECT * FROM order_goods_item WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_goods_item.order_id AND parent.dept_id = order_goods_item.dept_id AND parent.is_deleted = 1) AND order_id IN (");
    // Read once and reused for both the placeholder count and the argument count, so the two agree
    // as long as the list is not changed during the call.
    final int _inputSize = orderIds.size();
    // For three ids this appends ?,?,? between the parentheses; for an empty list it appends
    // nothing, and deptId becomes the only bound value.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // The department parameter follows the IN list, so its index is always one past the last id
    // placeholder.
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    // Ordering by order_id first keeps each order's items together; detail_id and then id order
    // them within an order, as getByOrderId does.
    _stringBuilder.append(" ORDER BY order_id ASC, detail_id ASC, id ASC");
    // The SQL text differs for each list length, so it is built per call instead of being held in
    // a field like the delete statement.
    final String _sql = _stringBuilder.toString();
    // Worked example: orderIds [7, null, 9] gives _inputSize 3 and _argCount 4, with placeholders
    // 1 to 3 for the ids and 4 for deptId.
    final int _argCount = 1 + _inputSize;
    // The argument count passed here has to equal the number of ? marks in _sql, which the shared
    // _inputSize ensures.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound in the list's iteration order, starting at index 1, so they match the
    // placeholders from left to right.
    for (Long _item : orderIds) {
      // A null element is bound as SQL NULL. Because order_id IN (NULL) is never true, that
      // element matches no rows instead of causing an error.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        // The null case has already been handled above, so unboxing here cannot throw.
        _statement.bindLong(_argIndex, _item);
      }
      // Advances once per element, whether it was null or not, so each later id still lines up
      // with its own placeholder.
      _argIndex++;
    }
    // Computed from the size rather than carried over from the loop, but it gives the same index:
    // 4 for the example [7, null, 9], or 1 for an empty list.
    _argIndex = 1 + _inputSize;
    // deptId fills the last placeholder, the dept_id = ? that follows the closing parenthesis of
    // the IN list.
    _statement.bindLong(_argIndex, deptId);
    // As in the other getters, the check comes after all binding and before the cursor is opened.
    __db.assertNotSuspendingTransaction();
    // A very long id list means as many bound variables, so the query can fail when it reaches
    // SQLite's limit on parameters per statement.
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // The columns are resolved once per call, as in the other getters; a missing column throws
      // here and the finally block still closes the cursor and releases the statement.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDetailId = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfDiscountPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_price");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final int _cursorIndexOfHasSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "has_specification");
      final int _cursorIndexOfHasIngredient = CursorUtil.getColumnIndexOrThrow(_cursor, "has_ingredient");
      final int _cursorIndexOfIngredientLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_limit");
      // The same haspractice spelling again, so all three getters break together if the column
      // name changes.
      final int _cursorIndexOfHasPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "haspractice");
      final int _cursorIndexOfRequiredPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "required_practice");
      final int _cursorIndexOfPracticeMultiple = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_multiple");
      final int _cursorIndexOfWeightDishes = CursorUtil.getColumnIndexOrThrow(_cursor, "weight_dishes");
      final int _cursorIndexOfExclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "exclusive");
      final int _cursorIndexOfIngredientItems = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_items");
      final int _cursorIndexOfPracticeItems = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_items");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfMakeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "make_time");
      final int _cursorIndexOfMaxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "max_count");
      final int _cursorIndexOfDateRange = CursorUtil.getColumnIndexOrThrow(_cursor, "date_range");
      final int _cursorIndexOfWeekRange = CursorUtil.getColumnIndexOrThrow(_cursor, "week_range");
      final int _cursorIndexOfTimeRange = CursorUtil.getColumnIndexOrThrow(_cursor, "time_range");
      final int _cursorIndexOfTempPriceChange = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_price_change");
      final int _cursorIndexOfUsedDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "used_discount");
      final int _cursorIndexOfMinCount = CursorUtil.getColumnIndexOrThrow(_cursor, "min_count");
      final int _cursorIndexOfIncrementCount = CursorUtil.getColumnIndexOrThrow(_cursor, "increment_count");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
      final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
      final int _cursorIndexOfServeMeal = CursorUtil.getColumnIndexOrThrow(_cursor, "serve_meal");
      final int _cursorIndexOfKdsprocess = CursorUtil.getColumnIndexOrThrow(_cursor, "kdsprocess");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfMealedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mealed_count");
      final int _cursorIndexOfRefundCount = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_count");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfSpecId = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_id");
      final int _cursorIndexOfPracticeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_amount");
      final int _cursorIndexOfIngredientAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_amount");
      final int _cursorIndexOfRushStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "rush_status");
      final int _cursorIndexOfRushTime = CursorUtil.getColumnIndexOrThrow(_cursor, "rush_time");
      final int _cursorIndexOfSpecName = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_name");
      // Sized to the row count. An empty id list or no matching rows returns an empty list, never
      // null.
      final ArrayList<OrderGoodsItemEntity> _result = new ArrayList<OrderGoodsItemEntity>(_cursor.getCount());
      // Each row passes through the same column-by-column mapping as the single-order query, but
      // rows from different orders arrive one after another.
      while (_cursor.moveToNext()) {
        final OrderGoodsItemEntity _item_1;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDetailId;
        if (_cursor.isNull(_cursorIndexOfDetailId)) {
          _tmpDetailId = null;
        } else {
          _tmpDetailId = _cursor.getLong(_cursorIndexOfDetailId);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmpCategoryId;
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null;
        } else {
          _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        }
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        final BigDecimal _tmpPrice;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        // Decimal columns use the same text-to-BigDecimal conversion as in the other two getters.
        _tmpPrice = TypeUtils$1.toBigDecimal(_tmp);
        final BigDecimal _tmpDiscountPrice;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDiscountPrice)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfDiscountPrice);
        }
        _tmpDiscountPrice = TypeUtils$1.toBigDecimal(_tmp_1);
        final BigDecimal _tmpVipPrice;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfVipPrice);
        }
        _tmpVipPrice = TypeUtils$1.toBigDecimal(_tmp_2);
        final Boolean _tmpDiscountStatus;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        // The flag rule is unchanged here: nonzero gives true, 0 gives false and NULL gives null.
        _tmpDiscountStatus = _tmp_3 == null ? null : Boolean.valueOf(_tmp_3 != 0);
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final Long _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getLong(_cursorIndexOfUnitId);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        final Boolean _tmpHasSpecification;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfHasSpecification)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfHasSpecification);
        }
        _tmpHasSpecification = _tmp_4 == null ? null : Boolean.valueOf(_tmp_4 != 0);
        final Boolean _tmpHasIngredient;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfHasIngredient)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfHasIngredient);
        }
        _tmpHasIngredient = _tmp_5 == null ? null : Boolean.valueOf(_tmp_5 != 0);
        final Boolean _tmpIngredientLimit;
        final Integer _tmp_6;
        if (_cursor.isNull(_cursorIndexOfIngredientLimit)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getInt(_cursorIndexOfIngredientLimit);
        }
        _tmpIngredientLimit = _tmp_6 == null ? null : Boolean.valueOf(_tmp_6 != 0);
        final Boolean _tmpHasPractice;
        final Integer _tmp_7;
        if (_cursor.isNull(_cursorIndexOfHasPractice)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getInt(_cursorIndexOfHasPractice);
        }
        _tmpHasPractice = _tmp_7 == null ? null : Boolean.valueOf(_tmp_7 != 0);
        final Boolean _tmpRequiredPractice;
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfRequiredPractice)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfRequiredPractice);
        }
        _tmpRequiredPractice = _tmp_8 == null ? null : Boolean.valueOf(_tmp_8 != 0);
        final Boolean _tmpPracticeMultiple;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfPracticeMultiple)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfPracticeMultiple);
        }
        _tmpPracticeMultiple = _tmp_9 == null ? null : Boolean.valueOf(_tmp_9 != 0);
        final Boolean _tmpWeightDishes;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfWeightDishes)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfWeightDishes);
        }
        _tmpWeightDishes = _tmp_10 == null ? null : Boolean.valueOf(_tmp_10 != 0);
        final Boolean _tmpExclusive;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfExclusive)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfExclusive);
        }
        _tmpExclusive = _tmp_11 == null ? null : Boolean.valueOf(_tmp_11 != 0);
        final String _tmpIngredientItems;
        if (_cursor.isNull(_cursorIndexOfIngredientItems)) {
          _tmpIngredientItems = null;
        } else {
          _tmpIngredientItems = _cursor.getString(_cursorIndexOfIngredientItems);
        }
        final String _tmpPracticeItems;
        if (_cursor.isNull(_cursorIndexOfPracticeItems)) {
          _tmpPracticeItems = null;
        } else {
          _tmpPracticeItems = _cursor.getString(_cursorIndexOfPracticeItems);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final Integer _tmpMakeTime;
        if (_cursor.isNull(_cursorIndexOfMakeTime)) {
          _tmpMakeTime = null;
        } else {
          _tmpMakeTime = _cursor.getInt(_cursorIndexOfMakeTime);
        }
        final Integer _tmpMaxCount;
        if (_cursor.isNull(_cursorIndexOfMaxCount)) {
          _tmpMaxCount = null;
        } else {
          _tmpMaxCount = _cursor.getInt(_cursorIndexOfMaxCount);
        }
        final String _tmpDateRange;
        if (_cursor.isNull(_cursorIndexOfDateRange)) {
          _tmpDateRange = null;
        } else {
          _tmpDateRange = _cursor.getString(_cursorIndexOfDateRange);
        }
        final String _tmpWeekRange;
        if (_cursor.isNull(_cursorIndexOfWeekRange)) {
          _tmpWeekRange = null;
        } else {
          _tmpWeekRange = _cursor.getString(_cursorIndexOfWeekRange);
        }
        final String _tmpTimeRange;
        if (_cursor.isNull(_cursorIndexOfTimeRange)) {
          _tmpTimeRange = null;
        } else {
          _tmpTimeRange = _cursor.getString(_cursorIndexOfTimeRange);
        }
        final Boolean _tmpTempPriceChange;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfTempPriceChange)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfTempPriceChange);
        }
        _tmpTempPriceChange = _tmp_12 == null ? null : Boolean.valueOf(_tmp_12 != 0);
        final Boolean _tmpUsedDiscount;
        final Integer _tmp_13;
        if (_cursor.isNull(_cursorIndexOfUsedDiscount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getInt(_cursorIndexOfUsedDiscount);
        }
        _tmpUsedDiscount = _tmp_13 == null ? null : Boolean.valueOf(_tmp_13 != 0);
        final Integer _tmpMinCount;
        if (_cursor.isNull(_cursorIndexOfMinCount)) {
          _tmpMinCount = null;
        } else {
          _tmpMinCount = _cursor.getInt(_cursorIndexOfMinCount);
        }
        final Integer _tmpIncrementCount;
        if (_cursor.isNull(_cursorIndexOfIncrementCount)) {
          _tmpIncrementCount = null;
        } else {
          _tmpIncrementCount = _cursor.getInt(_cursorIndexOfIncrementCount);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        // order_id matters most in this method, because it is the only way a caller can tell which
        // of the requested orders each returned item belongs to.
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpCategoryName;
        if (_cursor.isNull(_cursorIndexOfCategoryName)) {
          _tmpCategoryName = null;
        } else {
          _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
        }
        final String _tmpUnitName;
        if (_cursor.isNull(_cursorIndexOfUnitName)) {
          _tmpUnitName = null;
        } else {
          _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
        }
        final Boolean _tmpServeMeal;
        final Integer _tmp_14;
        if (_cursor.isNull(_cursorIndexOfServeMeal)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getInt(_cursorIndexOfServeMeal);
        }
        _tmpServeMeal = _tmp_14 == null ? null : Boolean.valueOf(_tmp_14 != 0);
        final String _tmpKdsprocess;
        if (_cursor.isNull(_cursorIndexOfKdsprocess)) {
          _tmpKdsprocess = null;
        } else {
          _tmpKdsprocess = _cursor.getString(_cursorIndexOfKdsprocess);
        }
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final BigDecimal _tmpQuantity;
        final String _tmp_15;
        if (_cursor.isNull(_cursorIndexOfQuantity)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getString(_cursorIndexOfQuantity);
        }
        // quantity, mealed_count and refund_count below are all converted from text, so the three
        // counts share one representation.
        _tmpQuantity = TypeUtils$1.toBigDecimal(_tmp_15);
        final BigDecimal _tmpMealedCount;
        final String _tmp_16;
        if (_cursor.isNull(_cursorIndexOfMealedCount)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getString(_cursorIndexOfMealedCount);
        }
        _tmpMealedCount = TypeUtils$1.toBigDecimal(_tmp_16);
        final BigDecimal _tmpRefundCount;
        final String _tmp_17;
        if (_cursor.isNull(_cursorIndexOfRefundCount)) {
          _tmp_17 = null;
        } else {
          _tmp_17 = _cursor.getString(_cursorIndexOfRefundCount);
        }
        _tmpRefundCount = TypeUtils$1.toBigDecimal(_tmp_17);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          // dept_id matches deptId on every row, but order_id varies, so callers grouping results
          // should key on order_id.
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
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final Long _tmpSpecId;
        if (_cursor.isNull(_cursorIndexOfSpecId)) {
          _tmpSpecId = null;
        } else {
          _tmpSpecId = _cursor.getLong(_cursorIndexOfSpecId);
        }
        final BigDecimal _tmpPracticeAmount;
        final String _tmp_18;
        if (_cursor.isNull(_cursorIndexOfPracticeAmount)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getString(_cursorIndexOfPracticeAmount);
        }
        _tmpPracticeAmount = TypeUtils$1.toBigDecimal(_tmp_18);
        final BigDecimal _tmpIngredientAmount;
        final String _tmp_19;
        if (_cursor.isNull(_cursorIndexOfIngredientAmount)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getString(_cursorIndexOfIngredientAmount);
        }
        _tmpIngredientAmount = TypeUtils$1.toBigDecimal(_tmp_19);
        final Boolean _tmpRushStatus;
        final Integer _tmp_20;
        if (_cursor.isNull(_cursorIndexOfRushStatus)) {
          _tmp_20 = null;
        } else {
          _tmp_20 = _cursor.getInt(_cursorIndexOfRushStatus);
        }
        _tmpRushStatus = _tmp_20 == null ? null : Boolean.valueOf(_tmp_20 != 0);
        final String _tmpRushTime;
        if (_cursor.isNull(_cursorIndexOfRushTime)) {
          _tmpRushTime = null;
        } else {
          _tmpRushTime = _cursor.getString(_cursorIndexOfRushTime);
        }
        final String _tmpSpecName;
        if (_cursor.isNull(_cursorIndexOfSpecName)) {
          _tmpSpecName = null;
        } else {
          _tmpSpecName = _cursor.getString(_cursorIndexOfSpecName);
        }
        // The 55 arguments are in the same positional order as the other two getters; all three
        // constructor calls must change together.
        _item_1 = new OrderGoodsItemEntity(_tmpId,_tmpDetailId,_tmpGoodsId,_tmpName,_tmpCategoryId,_tmpCode,_tmpPrice,_tmpDiscountPrice,_tmpVipPrice,_tmpDiscountStatus,_tmpDiscountRate,_tmpUnitId,_tmpStallId,_tmpHasSpecification,_tmpHasIngredient,_tmpIngredientLimit,_tmpHasPractice,_tmpRequiredPractice,_tmpPracticeMultiple,_tmpWeightDishes,_tmpExclusive,_tmpIngredientItems,_tmpPracticeItems,_tmpRemark,_tmpMakeTime,_tmpMaxCount,_tmpDateRange,_tmpWeekRange,_tmpTimeRange,_tmpTempPriceChange,_tmpUsedDiscount,_tmpMinCount,_tmpIncrementCount,_tmpDescription,_tmpOrderId,_tmpCategoryName,_tmpUnitName,_tmpServeMeal,_tmpKdsprocess,_tmpMealEndTime,_tmpQuantity,_tmpMealedCount,_tmpRefundCount,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpCover,_tmpSpecId,_tmpPracticeAmount,_tmpIngredientAmount,_tmpRushStatus,_tmpRushTime,_tmpSpecName);
        // Rows are appended in cursor order, so the list stays sorted by order_id, then detail_id,
        // then id.
        _result.add(_item_1);
      }
      // Repeating an id in orderIds does not repeat rows, because IN only tests membership. For
      // [7, 7], each item of order 7 appears once.
      return _result;
    } finally {
      // The cursor is closed on every path out of the try block, including an exception thrown
      // while mapping a row.
      _cursor.close();
      // Releases the statement acquired with the computed argument count, after the cursor that
      // was reading from it has been closed.
      _statement.release();
    }
  }
}
