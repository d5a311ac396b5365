/*
 * Reads and writes rows of the order_info table as OrderInfoEntity objects through one Room
 * database handle, scoped to one shop: every query and update whose SQL appears here filters on
 * dept_id. Each read builds its SQL, binds arguments by position and runs it through __db.query.
 * It then looks up every column by name and turns each cursor row into an entity, keeping nullable
 * columns as boxed values and passing decimal text to a BigDecimal converter. Every write runs
 * inside a transaction that is begun, marked successful and ended on __db. Writes go through
 * adapters and statements built once in the constructor, compile their own SQL, or wrap an
 * interface default method so its several writes commit or roll back together. Every read except
 * getIncludingDeleted adds is_deleted = 0, so rows flagged there drop out of it.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.order.OrderInfoEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OrderInfoDao over one Room database handle. Its only state is that handle plus the
 * adapters and statements made in the constructor. Each read method creates and releases its own
 * query object per call, so concurrent callers share nothing in this object beyond those helpers
 * and the database's own transaction state.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OrderInfoDao_Impl implements OrderInfoDao {
  // Every query, statement compile and transaction in this class goes through this handle, and the
  // constructor passes the same handle to each helper. The helpers' writes and the transactions
  // opened here therefore act on one database.
  public final CoreRoomDatabase_Impl __db;

  // Only insertAndReturnId uses this adapter; it is built with index 5 and with this DAO as its
  // first argument.
  public final SyncLedgerInsertionAdapter __insertionAdapterOfOrderInfoEntity;

  // Only updateRow uses this adapter; it is built with index 28 and with this DAO as its first
  // argument.
  public final GoodsUnitDao_Impl$2 __updateAdapterOfOrderInfoEntity;

  // Shared by writeSyncRequiredMarker and insertOrderSyncMarker. Both bind the same three slots: a
  // key string at 1, a value string at 2 and a time at 3. Any change to the statement's
  // placeholder order must be made in both methods.
  public final ShopInfoStatement __preparedStmtOfWriteSyncRequiredMarker;

  public final ShopInfoStatement __preparedStmtOfRestoreRetainedVoid;

  // Used by updateReportedRow, which binds the reported flag as 1 or 0 at slot 1, the order id at
  // slot 2 and the shop id at slot 3.
  public final ShopInfoStatement __preparedStmtOfUpdateReportedRow;

  // Used only by markDeleted. Its argument order is set out where the constructor builds it.
  public final ShopInfoStatement __preparedStmtOfMarkDeleted;

  // Creates every helper at once against the database passed in, so each DAO method can run as
  // soon as the object exists. All six helper fields are final, so none is created lazily or
  // replaced later.
  public OrderInfoDao_Impl(final CoreRoomDatabase_Impl database) {
    this.__db = database;
    // The shared adapter and statement classes select their statement by the index argument.
    this.__insertionAdapterOfOrderInfoEntity = new SyncLedgerInsertionAdapter(this, database, 5);
    // Index 28 picks the update statement within the shared adapter class. Because the class is
    // shared, this number alone ties the field to order rows, and a different index would point it
    // at a different statement.
    this.__updateAdapterOfOrderInfoEntity = new GoodsUnitDao_Impl$2(this, database, 28);
    this.__preparedStmtOfWriteSyncRequiredMarker = new ShopInfoStatement(database, 1);
    this.__preparedStmtOfRestoreRetainedVoid = new ShopInfoStatement(database, 2);
    this.__preparedStmtOfUpdateReportedRow = new ShopInfoStatement(database, 3);
    // markDeleted binds deletedAt, id and deptId at positions 1, 2 and 3. That order must match
    // the placeholders of the statement this index selects, so change both sides together.
    this.__preparedStmtOfMarkDeleted = new ShopInfoStatement(database, 4);
  }

  // Wraps the interface's default insert in a single transaction. If the default body throws,
  // setTransactionSuccessful is skipped and endTransaction rolls back every write that body made,
  // so no part of the insert survives a failure.
  @Override
  public final void insert(final OrderInfoEntity row) {
    __db.beginTransaction();
    try {
      // Calls the default body through OrderInfoDao.super rather than this.insert, which would
      // re-enter this override and recurse without end. Any other DAO methods the body calls on
      // this object open their own transactions, which nest inside this one.
      OrderInfoDao.super.insert(row);
      // Success is marked only after the default body returns. An exception jumps straight to the
      // finally block with the transaction still unmarked.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on both paths. It commits when success was marked above and rolls back otherwise, and
      // in either case it closes the transaction begun at the top so none is left open.
      __db.endTransaction();
    }
  }

  // Writes the row through the update adapter inside its own transaction and returns the number
  // of rows it changed.
  @Override
  public final int updateRow(final OrderInfoEntity row) {
    // Room's assertion that this blocking write is not made from a suspending-transaction context.
    // It runs before beginTransaction, so a wrong call fails before any write starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count is held in _total so it can be returned after the finally block has ended the
      // transaction. A value of 0 means the adapter changed no row.
      final int _total = __updateAdapterOfOrderInfoEntity.handle(row);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the interface's default markSyncRequired in one transaction, so every write that body
  // makes lands together or not at all. Called from inside an outer transaction, it nests, and a
  // failure here marks the outer transaction as failed too.
  @Override
  public final void markSyncRequired(final OrderInfoEntity row) {
    __db.beginTransaction();
    try {
      // OrderInfoDao.super reaches the default body directly. Calling markSyncRequired on this
      // object instead would re-enter this override.
      OrderInfoDao.super.markSyncRequired(row);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the live order with this id in the given shop, or null. LIMIT 1 together with
  // moveToFirst means at most one row is mapped. Because id = NULL is never true in SQL, a null id
  // always yields null rather than an error.
  public final OrderInfoEntity getByIdForShop(final Long id, final long deptId) {
    // is_deleted = 0 filters out soft-deleted rows. The dept_id condition stops the lookup from
    // returning another shop's order even when the id matches, and LIMIT 1 ends the scan at the
    // first hit.
    final String _sql = "SELECT * FROM order_info WHERE is_deleted = 0 AND id = ? AND dept_id = ? LIMIT 1";
    // The second argument, 2, is the number of placeholders in _sql. It must change with any edit
    // that adds or removes a question mark.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null id is bound as SQL NULL. The equality test then fails for every row, the cursor comes
    // back empty, and the method returns null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, id);
    }
    _argIndex = 2;
    // deptId is a primitive long, so slot 2 needs no null branch.
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    // Passing null means the query has no cancellation signal, so once started it runs to
    // completion.
    final Cursor _cursor = __db.query(_statement, null);
    // All cursor reading sits inside this try, so the finally block closes the cursor and releases
    // the query even when a column lookup or a conversion throws.
    try {
      // Column positions are looked up by name once, before any row is read, so the mapping does
      // not depend on the column order SELECT * returns. getColumnIndexOrThrow throws if a column
      // named here is missing from the result, for example on a table created without it.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final OrderInfoEntity _result;
      // moveToFirst returns false on an empty result. Control then takes the else branch and the
      // method returns null; a missing order is not reported as an exception.
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        // isNull is checked before getLong so a NULL id stays null instead of being read as a
        // number.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        // vip_mem_id follows the same nullable-Long pattern, so an order with no member keeps null
        // rather than a numeric placeholder.
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final BigDecimal _tmpTotalAmount;
        // Each amount column goes through a String temporary: the text is read with getString, or
        // left null, and TypeUtils$1.toBigDecimal turns it into the BigDecimal field. No amount
        // passes through a Java double anywhere in this method.
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        // The converter receives _tmp even when it is null, so what a NULL total becomes is
        // decided inside TypeUtils$1.toBigDecimal, not here.
        _tmpTotalAmount = TypeUtils$1.toBigDecimal(_tmp);
        final BigDecimal _tmpCouponAmount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        _tmpCouponAmount = TypeUtils$1.toBigDecimal(_tmp_1);
        final BigDecimal _tmpDiscountAmount;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        _tmpDiscountAmount = TypeUtils$1.toBigDecimal(_tmp_2);
        final BigDecimal _tmpPayAmount;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        _tmpPayAmount = TypeUtils$1.toBigDecimal(_tmp_3);
        final BigDecimal _tmpEraseAmount;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        _tmpEraseAmount = TypeUtils$1.toBigDecimal(_tmp_4);
        final BigDecimal _tmpChangeAmount;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        _tmpChangeAmount = TypeUtils$1.toBigDecimal(_tmp_5);
        final BigDecimal _tmpActualAmount;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        _tmpActualAmount = TypeUtils$1.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final BigDecimal _tmpDiscountValue;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        _tmpDiscountValue = TypeUtils$1.toBigDecimal(_tmp_7);
        final BigDecimal _tmpDiscountDiffAmount;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        _tmpDiscountDiffAmount = TypeUtils$1.toBigDecimal(_tmp_8);
        final BigDecimal _tmpServiceRate;
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceRate);
        }
        _tmpServiceRate = TypeUtils$1.toBigDecimal(_tmp_9);
        final BigDecimal _tmpServiceFee;
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        _tmpServiceFee = TypeUtils$1.toBigDecimal(_tmp_10);
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final BigDecimal _tmpSettleAmount;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        _tmpSettleAmount = TypeUtils$1.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        // dept_id is read back as a nullable Long, but the WHERE clause matched it against deptId,
        // so every entity returned here carries that same shop id.
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        // revision is read with getInt into an Integer, so its range is that of a Java int. The
        // guard in updateHandoverIdInternal keeps that method's own increments within this range.
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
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
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final BigDecimal _tmpAdditionalFee;
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        _tmpAdditionalFee = TypeUtils$1.toBigDecimal(_tmp_12);
        final BigDecimal _tmpTaxAmount;
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        _tmpTaxAmount = TypeUtils$1.toBigDecimal(_tmp_13);
        final BigDecimal _tmpGoodsIncome;
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        _tmpGoodsIncome = TypeUtils$1.toBigDecimal(_tmp_14);
        // Nullable flags keep three states: a NULL column gives null, 0 gives false and any other
        // integer gives true. For example, a stored 2 reads as true.
        final Boolean _tmpCalculate;
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        _tmpCalculate = _tmp_15 == null ? null : _tmp_15 != 0;
        final int _tmpCurrencyPoint;
        // currency_point is read straight into an int with no isNull check, matching the primitive
        // int the entity constructor takes at this position.
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Boolean _tmpReceptionPay;
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        _tmpReceptionPay = _tmp_16 == null ? null : _tmp_16 != 0;
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        // handover_id stays null for orders that have not been assigned one.
        // updateHandoverIdInternal only fills rows where this column is NULL.
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        // reported is read as an int and mapped to a primitive boolean, where 0 is false and any
        // other value is true. Unlike the Boolean flags above, it has no null state.
        final boolean _tmpReported;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        final Boolean _tmpAutoSettle;
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        _tmpAutoSettle = _tmp_18 == null ? null : _tmp_18 != 0;
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        final Boolean _tmpLocked;
        final Integer _tmp_19;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getInt(_cursorIndexOfLocked);
        }
        _tmpLocked = _tmp_19 == null ? null : _tmp_19 != 0;
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        // is_deleted is mapped the same way as reported. Because the WHERE clause requires
        // is_deleted = 0, every entity returned here carries false.
        _tmp_20 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_20 != 0;
        final long _tmpDeletedAt;
        // deleted_at is read as a primitive long without an isNull check, matching the entity's
        // long parameter.
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // The entity is built positionally from 59 values in the constructor's parameter order.
        // Swapping two adjacent String or Long arguments here would still compile and would
        // silently put values into the wrong fields, so edits must follow the constructor's
        // declaration exactly.
        _result = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
      } else {
        _result = null;
      }
      // The entity holds only values copied out of the cursor, so it stays valid after the finally
      // block below closes the cursor.
      return _result;
    } finally {
      // The cursor is closed before the query object is released, so nothing still reads results
      // while the query goes back to Room's pool.
      _cursor.close();
      _statement.release();
    }
  }

  // Performs the same lookup as getByIdForShop but without the is_deleted = 0 filter, so a
  // soft-deleted order is returned as well. Callers can tell the two apart by the entity's
  // isDeleted and deletedAt values. Returns null when no row in the shop has this id, and for a
  // null id.
  public final OrderInfoEntity getIncludingDeleted(final Long id, final long deptId) {
    // Only id and dept_id restrict the match. Dropping the shop condition here would let a caller
    // read another shop's order by id.
    final String _sql = "SELECT * FROM order_info WHERE id = ? AND dept_id = ? LIMIT 1";
    // The two placeholders are bound in the order they appear: id at slot 1 and deptId at slot 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (id == null) {
      // Binding NULL makes id = ? unknown for every row, so no row matches and the result is null.
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, id);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    // Checked after binding but before the query runs, so a wrong-context call fails without
    // touching the database.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // Uses the same name-based column lookup as getByIdForShop. Both methods must stay in step
      // with each other and with the entity whenever a column is added or renamed.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final OrderInfoEntity _result;
      // Because of LIMIT 1, at most one row can exist, and only that first row is mapped.
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final BigDecimal _tmpTotalAmount;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        _tmpTotalAmount = TypeUtils$1.toBigDecimal(_tmp);
        final BigDecimal _tmpCouponAmount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        _tmpCouponAmount = TypeUtils$1.toBigDecimal(_tmp_1);
        final BigDecimal _tmpDiscountAmount;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        _tmpDiscountAmount = TypeUtils$1.toBigDecimal(_tmp_2);
        final BigDecimal _tmpPayAmount;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        _tmpPayAmount = TypeUtils$1.toBigDecimal(_tmp_3);
        final BigDecimal _tmpEraseAmount;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        _tmpEraseAmount = TypeUtils$1.toBigDecimal(_tmp_4);
        final BigDecimal _tmpChangeAmount;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        _tmpChangeAmount = TypeUtils$1.toBigDecimal(_tmp_5);
        final BigDecimal _tmpActualAmount;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        // actual_amount, like the other amounts, reaches the entity only as whatever
        // TypeUtils$1.toBigDecimal returns for the column text.
        _tmpActualAmount = TypeUtils$1.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final BigDecimal _tmpDiscountValue;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        _tmpDiscountValue = TypeUtils$1.toBigDecimal(_tmp_7);
        final BigDecimal _tmpDiscountDiffAmount;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        _tmpDiscountDiffAmount = TypeUtils$1.toBigDecimal(_tmp_8);
        final BigDecimal _tmpServiceRate;
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceRate);
        }
        _tmpServiceRate = TypeUtils$1.toBigDecimal(_tmp_9);
        final BigDecimal _tmpServiceFee;
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        _tmpServiceFee = TypeUtils$1.toBigDecimal(_tmp_10);
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final BigDecimal _tmpSettleAmount;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        _tmpSettleAmount = TypeUtils$1.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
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
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final BigDecimal _tmpAdditionalFee;
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        _tmpAdditionalFee = TypeUtils$1.toBigDecimal(_tmp_12);
        final BigDecimal _tmpTaxAmount;
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        _tmpTaxAmount = TypeUtils$1.toBigDecimal(_tmp_13);
        final BigDecimal _tmpGoodsIncome;
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        _tmpGoodsIncome = TypeUtils$1.toBigDecimal(_tmp_14);
        final Boolean _tmpCalculate;
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        // calculate keeps the three-state mapping: NULL stays null and any non-zero integer means
        // true.
        _tmpCalculate = _tmp_15 == null ? null : _tmp_15 != 0;
        final int _tmpCurrencyPoint;
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Boolean _tmpReceptionPay;
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        _tmpReceptionPay = _tmp_16 == null ? null : _tmp_16 != 0;
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final boolean _tmpReported;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        final Boolean _tmpAutoSettle;
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        _tmpAutoSettle = _tmp_18 == null ? null : _tmp_18 != 0;
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        final Boolean _tmpLocked;
        final Integer _tmp_19;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getInt(_cursorIndexOfLocked);
        }
        _tmpLocked = _tmp_19 == null ? null : _tmp_19 != 0;
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        _tmp_20 = _cursor.getInt(_cursorIndexOfIsDeleted);
        // Nothing in this query filters on is_deleted, so a soft-deleted row shows up here with
        // true.
        _tmpIsDeleted = _tmp_20 != 0;
        final long _tmpDeletedAt;
        // deleted_at is copied as a plain long with no null check. For a row that was never
        // deleted, the entity gets whatever the column holds.
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // Uses the same 59-value constructor call as getByIdForShop; both must change together if
        // the entity gains or loses a field.
        _result = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor and returns the query to the pool on every path, including when the
      // mapping above throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every live order in the shop whose order_status is one of the given values, in no
  // stated order because the SQL has no ORDER BY. Worked case: statuses A and B with deptId 9
  // produce IN (?,?) AND dept_id = ?, binding A at slot 1, B at slot 2 and 9 at slot 3. A null
  // list throws at size() before any SQL is built. Repeated statuses still return each order once,
  // because IN only tests membership.
  public final ArrayList<OrderInfoEntity> getByStatuses(final long deptId, final List<String> statuses) {
    // The SQL is assembled at run time because the number of placeholders in the IN list depends
    // on the list's size, which a fixed string cannot express.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM order_info WHERE is_deleted = 0 AND order_status IN (");
    final int _inputSize = statuses.size();
    // appendPlaceholders writes one question mark per status, separated by commas, so three
    // statuses make the text IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // Allows one slot per status plus one for deptId. acquire uses this total to size its argument
    // storage, so it must equal the number of placeholders written above.
    final int _argCount = _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Statuses are bound in list order to slots 1 through _inputSize, the same order in which
    // their placeholders were appended.
    for (String _item : statuses) {
      if (_item == null) {
        // A null status binds SQL NULL. It matches no order_status value, so it neither selects
        // rows nor makes the query fail.
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Recomputed from the input size rather than taken from the loop counter; after the loop both
    // equal _inputSize + 1, the slot of the trailing dept_id placeholder. With two statuses that
    // is slot 3.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      // The list is sized from the cursor's row count so adding rows never grows it. With no
      // matching rows the loop below never runs, and an empty list, not null, is returned.
      final ArrayList<OrderInfoEntity> _result = new ArrayList<OrderInfoEntity>(_cursor.getCount());
      // moveToNext starts from before the first row, so each row is visited once, in whatever
      // order SQLite produces them.
      while (_cursor.moveToNext()) {
        final OrderInfoEntity _item_1;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        // order_status in each entity is one of the requested statuses, because only rows passing
        // the IN test reach this point.
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final BigDecimal _tmpTotalAmount;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        // Amounts stay strings until this conversion. If the storage of these columns changed,
        // these getString reads would have to change along with the converter.
        _tmpTotalAmount = TypeUtils$1.toBigDecimal(_tmp);
        final BigDecimal _tmpCouponAmount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        _tmpCouponAmount = TypeUtils$1.toBigDecimal(_tmp_1);
        final BigDecimal _tmpDiscountAmount;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        _tmpDiscountAmount = TypeUtils$1.toBigDecimal(_tmp_2);
        final BigDecimal _tmpPayAmount;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        _tmpPayAmount = TypeUtils$1.toBigDecimal(_tmp_3);
        final BigDecimal _tmpEraseAmount;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        _tmpEraseAmount = TypeUtils$1.toBigDecimal(_tmp_4);
        final BigDecimal _tmpChangeAmount;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        _tmpChangeAmount = TypeUtils$1.toBigDecimal(_tmp_5);
        final BigDecimal _tmpActualAmount;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        _tmpActualAmount = TypeUtils$1.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final BigDecimal _tmpDiscountValue;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        _tmpDiscountValue = TypeUtils$1.toBigDecimal(_tmp_7);
        final BigDecimal _tmpDiscountDiffAmount;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        _tmpDiscountDiffAmount = TypeUtils$1.toBigDecimal(_tmp_8);
        final BigDecimal _tmpServiceRate;
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceRate);
        }
        _tmpServiceRate = TypeUtils$1.toBigDecimal(_tmp_9);
        final BigDecimal _tmpServiceFee;
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        _tmpServiceFee = TypeUtils$1.toBigDecimal(_tmp_10);
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final BigDecimal _tmpSettleAmount;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        _tmpSettleAmount = TypeUtils$1.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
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
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final BigDecimal _tmpAdditionalFee;
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        _tmpAdditionalFee = TypeUtils$1.toBigDecimal(_tmp_12);
        final BigDecimal _tmpTaxAmount;
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        _tmpTaxAmount = TypeUtils$1.toBigDecimal(_tmp_13);
        final BigDecimal _tmpGoodsIncome;
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        _tmpGoodsIncome = TypeUtils$1.toBigDecimal(_tmp_14);
        final Boolean _tmpCalculate;
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        // The three-state flag mapping again: null for NULL, false for 0, true for any other
        // integer.
        _tmpCalculate = _tmp_15 == null ? null : _tmp_15 != 0;
        final int _tmpCurrencyPoint;
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Boolean _tmpReceptionPay;
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        _tmpReceptionPay = _tmp_16 == null ? null : _tmp_16 != 0;
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final boolean _tmpReported;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfReported);
        // reported has no null state; a NULL column would reach the entity through getInt rather
        // than as null.
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        final Boolean _tmpAutoSettle;
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        _tmpAutoSettle = _tmp_18 == null ? null : _tmp_18 != 0;
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        final Boolean _tmpLocked;
        final Integer _tmp_19;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getInt(_cursorIndexOfLocked);
        }
        _tmpLocked = _tmp_19 == null ? null : _tmp_19 != 0;
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        _tmp_20 = _cursor.getInt(_cursorIndexOfIsDeleted);
        // Always false here, since the WHERE clause admits only rows with is_deleted = 0.
        _tmpIsDeleted = _tmp_20 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // Each row becomes a new entity appended in cursor order; no entity object is shared
        // between rows.
        _item_1 = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The cursor and query are freed before the caller sees the list, so the returned entities
      // are independent of the database objects.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the live orders of one desk record in the shop, sorted by ascending id, so orders with
  // ids 12, 7 and 30 come back as 7, 12, 30. An unknown record id, or one from another shop,
  // simply gives an empty list.
  public final ArrayList<OrderInfoEntity> getByDeskRecordId(final long recordId, final long deptId) {
    // ORDER BY id ASC fixes the result order; desk_record_id and dept_id must both match for a row
    // to be included.
    final String _sql = "SELECT * FROM order_info WHERE is_deleted = 0 AND desk_record_id = ? AND dept_id = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Both arguments are primitive longs, so unlike the id lookups there is no NULL branch and
    // every call filters on a concrete value.
    _statement.bindLong(_argIndex, recordId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    // Like the other reads, this checks the transaction context only after binding and before
    // touching the cursor.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      // Pre-sized from the row count; a desk record with no live orders yields an empty list.
      final ArrayList<OrderInfoEntity> _result = new ArrayList<OrderInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // _item names the per-row entity here. The list-taking methods call it _item_1 because
        // there _item is already the loop variable for the bound arguments.
        final OrderInfoEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final BigDecimal _tmpTotalAmount;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        // total_amount goes through the same getString-then-convert path as every other amount in
        // this class.
        _tmpTotalAmount = TypeUtils$1.toBigDecimal(_tmp);
        final BigDecimal _tmpCouponAmount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        _tmpCouponAmount = TypeUtils$1.toBigDecimal(_tmp_1);
        final BigDecimal _tmpDiscountAmount;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        _tmpDiscountAmount = TypeUtils$1.toBigDecimal(_tmp_2);
        final BigDecimal _tmpPayAmount;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        _tmpPayAmount = TypeUtils$1.toBigDecimal(_tmp_3);
        final BigDecimal _tmpEraseAmount;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        _tmpEraseAmount = TypeUtils$1.toBigDecimal(_tmp_4);
        final BigDecimal _tmpChangeAmount;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        _tmpChangeAmount = TypeUtils$1.toBigDecimal(_tmp_5);
        final BigDecimal _tmpActualAmount;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        _tmpActualAmount = TypeUtils$1.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final BigDecimal _tmpDiscountValue;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        _tmpDiscountValue = TypeUtils$1.toBigDecimal(_tmp_7);
        final BigDecimal _tmpDiscountDiffAmount;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        _tmpDiscountDiffAmount = TypeUtils$1.toBigDecimal(_tmp_8);
        final BigDecimal _tmpServiceRate;
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceRate);
        }
        _tmpServiceRate = TypeUtils$1.toBigDecimal(_tmp_9);
        final BigDecimal _tmpServiceFee;
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        _tmpServiceFee = TypeUtils$1.toBigDecimal(_tmp_10);
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        // desk_record_id is read back as nullable, but every row here matched the bound recordId,
        // so the field always equals it.
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final BigDecimal _tmpSettleAmount;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        _tmpSettleAmount = TypeUtils$1.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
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
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final BigDecimal _tmpAdditionalFee;
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        _tmpAdditionalFee = TypeUtils$1.toBigDecimal(_tmp_12);
        final BigDecimal _tmpTaxAmount;
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        _tmpTaxAmount = TypeUtils$1.toBigDecimal(_tmp_13);
        final BigDecimal _tmpGoodsIncome;
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        _tmpGoodsIncome = TypeUtils$1.toBigDecimal(_tmp_14);
        final Boolean _tmpCalculate;
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        // calculate is null, false or true depending on whether the column is NULL, 0 or any other
        // integer.
        _tmpCalculate = _tmp_15 == null ? null : _tmp_15 != 0;
        final int _tmpCurrencyPoint;
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Boolean _tmpReceptionPay;
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        _tmpReceptionPay = _tmp_16 == null ? null : _tmp_16 != 0;
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final boolean _tmpReported;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        final Boolean _tmpAutoSettle;
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        _tmpAutoSettle = _tmp_18 == null ? null : _tmp_18 != 0;
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        final Boolean _tmpLocked;
        final Integer _tmp_19;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getInt(_cursorIndexOfLocked);
        }
        _tmpLocked = _tmp_19 == null ? null : _tmp_19 != 0;
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        _tmp_20 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_20 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // Entities are appended in ascending id order, so index 0 holds the lowest id of the
        // record.
        _item = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even when an entity construction throws, so a failed mapping never leaves the cursor
      // open.
      _cursor.close();
      _statement.release();
    }
  }

  // Batch form of getByDeskRecordId: returns live orders in the shop whose desk_record_id is in
  // the list. With no ORDER BY, orders of different records may come back interleaved. Worked
  // case: record ids 4 and 5 with deptId 2 compile to IN (?,?) AND dept_id = ?, binding 4, 5 and 2
  // at slots 1 to 3.
  public final ArrayList<OrderInfoEntity> getByDeskRecordIds(final long deptId, final List<Long> recordIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM order_info WHERE is_deleted = 0 AND desk_record_id IN (");
    // A null list throws here at size(), before any SQL runs.
    final int _inputSize = recordIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final int _argCount = _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Each id fills the next slot. A null entry binds NULL and matches nothing, and a repeated id
    // still matches its orders only once.
    for (Long _item : recordIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Points at the slot after the last record id, where the dept_id placeholder sits; with three
    // ids that is slot 4.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      // Pre-sized from the row count. An empty or unmatched list of record ids gives an empty list
      // rather than null.
      final ArrayList<OrderInfoEntity> _result = new ArrayList<OrderInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoEntity _item_1;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final BigDecimal _tmpTotalAmount;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        _tmpTotalAmount = TypeUtils$1.toBigDecimal(_tmp);
        final BigDecimal _tmpCouponAmount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        _tmpCouponAmount = TypeUtils$1.toBigDecimal(_tmp_1);
        final BigDecimal _tmpDiscountAmount;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        _tmpDiscountAmount = TypeUtils$1.toBigDecimal(_tmp_2);
        final BigDecimal _tmpPayAmount;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        _tmpPayAmount = TypeUtils$1.toBigDecimal(_tmp_3);
        final BigDecimal _tmpEraseAmount;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        _tmpEraseAmount = TypeUtils$1.toBigDecimal(_tmp_4);
        final BigDecimal _tmpChangeAmount;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        _tmpChangeAmount = TypeUtils$1.toBigDecimal(_tmp_5);
        final BigDecimal _tmpActualAmount;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        _tmpActualAmount = TypeUtils$1.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final BigDecimal _tmpDiscountValue;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        _tmpDiscountValue = TypeUtils$1.toBigDecimal(_tmp_7);
        final BigDecimal _tmpDiscountDiffAmount;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        _tmpDiscountDiffAmount = TypeUtils$1.toBigDecimal(_tmp_8);
        final BigDecimal _tmpServiceRate;
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceRate);
        }
        _tmpServiceRate = TypeUtils$1.toBigDecimal(_tmp_9);
        final BigDecimal _tmpServiceFee;
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        _tmpServiceFee = TypeUtils$1.toBigDecimal(_tmp_10);
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        // desk_record_id in each entity is one of the requested record ids, so callers can group
        // the flat list by this field.
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final BigDecimal _tmpSettleAmount;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        _tmpSettleAmount = TypeUtils$1.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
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
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final BigDecimal _tmpAdditionalFee;
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        _tmpAdditionalFee = TypeUtils$1.toBigDecimal(_tmp_12);
        final BigDecimal _tmpTaxAmount;
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        _tmpTaxAmount = TypeUtils$1.toBigDecimal(_tmp_13);
        final BigDecimal _tmpGoodsIncome;
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        _tmpGoodsIncome = TypeUtils$1.toBigDecimal(_tmp_14);
        final Boolean _tmpCalculate;
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        _tmpCalculate = _tmp_15 == null ? null : _tmp_15 != 0;
        final int _tmpCurrencyPoint;
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Boolean _tmpReceptionPay;
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        _tmpReceptionPay = _tmp_16 == null ? null : _tmp_16 != 0;
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final boolean _tmpReported;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        final Boolean _tmpAutoSettle;
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        _tmpAutoSettle = _tmp_18 == null ? null : _tmp_18 != 0;
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        final Boolean _tmpLocked;
        final Integer _tmp_19;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getInt(_cursorIndexOfLocked);
        }
        _tmpLocked = _tmp_19 == null ? null : _tmp_19 != 0;
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        _tmp_20 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_20 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // Same positional construction as the other reads; keeping all seven reads identical here
        // keeps the entities they return consistent.
        _item_1 = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Fetches the live orders among the given ids that belong to the shop. The result can be shorter
  // than ids: ids that are unknown, soft-deleted, in another shop, null or repeated add no extra
  // entries. Because there is no ORDER BY, the list order need not follow the order of ids.
  public final ArrayList<OrderInfoEntity> getByIdsForShop(final long deptId, final List<Long> ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM order_info WHERE is_deleted = 0 AND id IN (");
    final int _inputSize = ids.size();
    // For ids 10, 11 and 12 the IN list gets three placeholders, and deptId lands at slot 4.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final int _argCount = _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound in iteration order starting at slot 1; a null id binds NULL, which the IN test
    // never matches.
    for (Long _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // After the loop this equals ids.size() + 1, the position of the final dept_id placeholder.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      // One list entry per matching row; a caller that needs lookup by id must index the list
      // itself.
      final ArrayList<OrderInfoEntity> _result = new ArrayList<OrderInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoEntity _item_1;
        // id is read back as nullable, though every row here matched one of the requested ids.
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final BigDecimal _tmpTotalAmount;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        _tmpTotalAmount = TypeUtils$1.toBigDecimal(_tmp);
        final BigDecimal _tmpCouponAmount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        _tmpCouponAmount = TypeUtils$1.toBigDecimal(_tmp_1);
        final BigDecimal _tmpDiscountAmount;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        _tmpDiscountAmount = TypeUtils$1.toBigDecimal(_tmp_2);
        final BigDecimal _tmpPayAmount;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        _tmpPayAmount = TypeUtils$1.toBigDecimal(_tmp_3);
        final BigDecimal _tmpEraseAmount;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        _tmpEraseAmount = TypeUtils$1.toBigDecimal(_tmp_4);
        final BigDecimal _tmpChangeAmount;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        _tmpChangeAmount = TypeUtils$1.toBigDecimal(_tmp_5);
        final BigDecimal _tmpActualAmount;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        _tmpActualAmount = TypeUtils$1.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final BigDecimal _tmpDiscountValue;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        _tmpDiscountValue = TypeUtils$1.toBigDecimal(_tmp_7);
        final BigDecimal _tmpDiscountDiffAmount;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        _tmpDiscountDiffAmount = TypeUtils$1.toBigDecimal(_tmp_8);
        final BigDecimal _tmpServiceRate;
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceRate);
        }
        _tmpServiceRate = TypeUtils$1.toBigDecimal(_tmp_9);
        final BigDecimal _tmpServiceFee;
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        _tmpServiceFee = TypeUtils$1.toBigDecimal(_tmp_10);
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final BigDecimal _tmpSettleAmount;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        _tmpSettleAmount = TypeUtils$1.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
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
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final BigDecimal _tmpAdditionalFee;
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        _tmpAdditionalFee = TypeUtils$1.toBigDecimal(_tmp_12);
        final BigDecimal _tmpTaxAmount;
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        _tmpTaxAmount = TypeUtils$1.toBigDecimal(_tmp_13);
        final BigDecimal _tmpGoodsIncome;
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        _tmpGoodsIncome = TypeUtils$1.toBigDecimal(_tmp_14);
        final Boolean _tmpCalculate;
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        _tmpCalculate = _tmp_15 == null ? null : _tmp_15 != 0;
        final int _tmpCurrencyPoint;
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Boolean _tmpReceptionPay;
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        _tmpReceptionPay = _tmp_16 == null ? null : _tmp_16 != 0;
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final boolean _tmpReported;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        final Boolean _tmpAutoSettle;
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        _tmpAutoSettle = _tmp_18 == null ? null : _tmp_18 != 0;
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        final Boolean _tmpLocked;
        final Integer _tmp_19;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getInt(_cursorIndexOfLocked);
        }
        _tmpLocked = _tmp_19 == null ? null : _tmp_19 != 0;
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        _tmp_20 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_20 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // Entities come from the same column mapping as the single-row lookups, so a caller can
        // mix results from either kind of read.
        _item_1 = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Lists the shop's live, non-cancelled orders created at or after sinceEpochSecond that have at
  // least one approved detail row, newest first. Each order appears once, whatever its number of
  // matching details. An order whose create_time cannot be parsed as a date is left out.
  public final ArrayList<OrderInfoEntity> getPickupCandidates(final long deptId, final long sinceEpochSecond) {
    // The inner join keeps only orders with at least one detail row in the same shop whose
    // approve_status is PASS. An order with three such rows would be joined three times, and
    // DISTINCT o.* folds those copies back into one. Orders with status CANCEL, RETURN, REFUSE or
    // VOID are dropped. order_status IS NULL is tested separately because NOT IN applied to NULL
    // is unknown, which WHERE treats as false; without it, orders with no status would vanish.
    final String _sql = "\n"
            + "        SELECT DISTINCT o.* FROM order_info o\n"
            + "        INNER JOIN order_info_detail d ON d.order_id = o.id AND d.dept_id = o.dept_id\n"
            + "        WHERE o.is_deleted = 0 AND o.dept_id = ? AND d.approve_status = 'PASS'\n"
            + "          AND (o.order_status IS NULL OR o.order_status NOT IN ('CANCEL','RETURN','REFUSE','VOID'))\n"
            + "          AND CAST(strftime('%s',replace(o.create_time,'/','-')) AS INTEGER) >= ?\n"
            + "        ORDER BY o.create_time DESC, o.id DESC\n"
            + "    ";
    // Two placeholders: dept_id at slot 1 and the time bound at slot 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    _argIndex = 2;
    // The bound is compared with create_time after replace turns every slash into a dash, giving
    // the dash-separated form strftime parses. strftime('%s', ...) yields seconds since the Unix
    // epoch as text, treating the value as UTC, and CAST makes it an integer. A create_time that
    // strftime cannot read yields NULL, the comparison becomes unknown, and that order is left
    // out.
    _statement.bindLong(_argIndex, sinceEpochSecond);
    // Checked once the two values are bound and before the join runs.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderSn = CursorUtil.getColumnIndexOrThrow(_cursor, "order_sn");
      final int _cursorIndexOfTakeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "take_no");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfOrderMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "order_method");
      final int _cursorIndexOfDiningType = CursorUtil.getColumnIndexOrThrow(_cursor, "dining_type");
      final int _cursorIndexOfOrderStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "order_status");
      final int _cursorIndexOfOrderSource = CursorUtil.getColumnIndexOrThrow(_cursor, "order_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfCouponAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "coupon_amount");
      final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_amount");
      final int _cursorIndexOfPayAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_amount");
      final int _cursorIndexOfEraseAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "erase_amount");
      final int _cursorIndexOfChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "change_amount");
      final int _cursorIndexOfActualAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "actual_amount");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_type");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_value");
      final int _cursorIndexOfDiscountDiffAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_diff_amount");
      final int _cursorIndexOfServiceRate = CursorUtil.getColumnIndexOrThrow(_cursor, "service_rate");
      final int _cursorIndexOfServiceFee = CursorUtil.getColumnIndexOrThrow(_cursor, "service_fee");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfDeskRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_record_id");
      final int _cursorIndexOfDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_id");
      final int _cursorIndexOfDeskAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "desk_area_id");
      final int _cursorIndexOfTaxNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_no");
      final int _cursorIndexOfServiceStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_id");
      final int _cursorIndexOfServiceStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "service_staff_name");
      final int _cursorIndexOfAdditionalFeeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee_item");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfSettleAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_amount");
      final int _cursorIndexOfSettleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_time");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfOrderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "order_mode");
      final int _cursorIndexOfAdditionalFee = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_fee");
      final int _cursorIndexOfTaxAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_amount");
      final int _cursorIndexOfGoodsIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_income");
      final int _cursorIndexOfCalculate = CursorUtil.getColumnIndexOrThrow(_cursor, "calculate");
      final int _cursorIndexOfCurrencyPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_point");
      final int _cursorIndexOfCurrencyCalculation = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_calculation");
      final int _cursorIndexOfReceptionPay = CursorUtil.getColumnIndexOrThrow(_cursor, "reception_pay");
      final int _cursorIndexOfBillingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_date");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfReported = CursorUtil.getColumnIndexOrThrow(_cursor, "reported");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfSettleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_user_id");
      final int _cursorIndexOfSettleSource = CursorUtil.getColumnIndexOrThrow(_cursor, "settle_source");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      // Rows arrive in newest-first order of create_time by text comparison, ties broken by the
      // larger id, and are added to the list in that order.
      final ArrayList<OrderInfoEntity> _result = new ArrayList<OrderInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderInfoEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpOrderSn;
        if (_cursor.isNull(_cursorIndexOfOrderSn)) {
          _tmpOrderSn = null;
        } else {
          _tmpOrderSn = _cursor.getString(_cursorIndexOfOrderSn);
        }
        final String _tmpTakeNo;
        if (_cursor.isNull(_cursorIndexOfTakeNo)) {
          _tmpTakeNo = null;
        } else {
          _tmpTakeNo = _cursor.getString(_cursorIndexOfTakeNo);
        }
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpOrderMethod;
        if (_cursor.isNull(_cursorIndexOfOrderMethod)) {
          _tmpOrderMethod = null;
        } else {
          _tmpOrderMethod = _cursor.getString(_cursorIndexOfOrderMethod);
        }
        final String _tmpDiningType;
        if (_cursor.isNull(_cursorIndexOfDiningType)) {
          _tmpDiningType = null;
        } else {
          _tmpDiningType = _cursor.getString(_cursorIndexOfDiningType);
        }
        // order_status here is either null or a value outside the four excluded ones.
        final String _tmpOrderStatus;
        if (_cursor.isNull(_cursorIndexOfOrderStatus)) {
          _tmpOrderStatus = null;
        } else {
          _tmpOrderStatus = _cursor.getString(_cursorIndexOfOrderStatus);
        }
        final String _tmpOrderSource;
        if (_cursor.isNull(_cursorIndexOfOrderSource)) {
          _tmpOrderSource = null;
        } else {
          _tmpOrderSource = _cursor.getString(_cursorIndexOfOrderSource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final BigDecimal _tmpTotalAmount;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTotalAmount)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTotalAmount);
        }
        // Amounts are converted from text exactly as in the plain lookups; the join does not
        // change these columns, since only o.* is selected.
        _tmpTotalAmount = TypeUtils$1.toBigDecimal(_tmp);
        final BigDecimal _tmpCouponAmount;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCouponAmount)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCouponAmount);
        }
        _tmpCouponAmount = TypeUtils$1.toBigDecimal(_tmp_1);
        final BigDecimal _tmpDiscountAmount;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDiscountAmount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDiscountAmount);
        }
        _tmpDiscountAmount = TypeUtils$1.toBigDecimal(_tmp_2);
        final BigDecimal _tmpPayAmount;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPayAmount)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPayAmount);
        }
        _tmpPayAmount = TypeUtils$1.toBigDecimal(_tmp_3);
        final BigDecimal _tmpEraseAmount;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfEraseAmount)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfEraseAmount);
        }
        _tmpEraseAmount = TypeUtils$1.toBigDecimal(_tmp_4);
        final BigDecimal _tmpChangeAmount;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfChangeAmount)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfChangeAmount);
        }
        _tmpChangeAmount = TypeUtils$1.toBigDecimal(_tmp_5);
        final BigDecimal _tmpActualAmount;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfActualAmount)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfActualAmount);
        }
        _tmpActualAmount = TypeUtils$1.toBigDecimal(_tmp_6);
        final String _tmpDiscountType;
        if (_cursor.isNull(_cursorIndexOfDiscountType)) {
          _tmpDiscountType = null;
        } else {
          _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
        }
        final BigDecimal _tmpDiscountValue;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfDiscountValue)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfDiscountValue);
        }
        _tmpDiscountValue = TypeUtils$1.toBigDecimal(_tmp_7);
        final BigDecimal _tmpDiscountDiffAmount;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDiscountDiffAmount)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDiscountDiffAmount);
        }
        _tmpDiscountDiffAmount = TypeUtils$1.toBigDecimal(_tmp_8);
        final BigDecimal _tmpServiceRate;
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfServiceRate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfServiceRate);
        }
        _tmpServiceRate = TypeUtils$1.toBigDecimal(_tmp_9);
        final BigDecimal _tmpServiceFee;
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfServiceFee)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfServiceFee);
        }
        _tmpServiceFee = TypeUtils$1.toBigDecimal(_tmp_10);
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final Long _tmpDeskRecordId;
        if (_cursor.isNull(_cursorIndexOfDeskRecordId)) {
          _tmpDeskRecordId = null;
        } else {
          _tmpDeskRecordId = _cursor.getLong(_cursorIndexOfDeskRecordId);
        }
        final Long _tmpDeskId;
        if (_cursor.isNull(_cursorIndexOfDeskId)) {
          _tmpDeskId = null;
        } else {
          _tmpDeskId = _cursor.getLong(_cursorIndexOfDeskId);
        }
        final Long _tmpDeskAreaId;
        if (_cursor.isNull(_cursorIndexOfDeskAreaId)) {
          _tmpDeskAreaId = null;
        } else {
          _tmpDeskAreaId = _cursor.getLong(_cursorIndexOfDeskAreaId);
        }
        final String _tmpTaxNo;
        if (_cursor.isNull(_cursorIndexOfTaxNo)) {
          _tmpTaxNo = null;
        } else {
          _tmpTaxNo = _cursor.getString(_cursorIndexOfTaxNo);
        }
        final Long _tmpServiceStaffId;
        if (_cursor.isNull(_cursorIndexOfServiceStaffId)) {
          _tmpServiceStaffId = null;
        } else {
          _tmpServiceStaffId = _cursor.getLong(_cursorIndexOfServiceStaffId);
        }
        final String _tmpServiceStaffName;
        if (_cursor.isNull(_cursorIndexOfServiceStaffName)) {
          _tmpServiceStaffName = null;
        } else {
          _tmpServiceStaffName = _cursor.getString(_cursorIndexOfServiceStaffName);
        }
        final String _tmpAdditionalFeeItem;
        if (_cursor.isNull(_cursorIndexOfAdditionalFeeItem)) {
          _tmpAdditionalFeeItem = null;
        } else {
          _tmpAdditionalFeeItem = _cursor.getString(_cursorIndexOfAdditionalFeeItem);
        }
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        final BigDecimal _tmpSettleAmount;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSettleAmount)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfSettleAmount);
        }
        _tmpSettleAmount = TypeUtils$1.toBigDecimal(_tmp_11);
        final String _tmpSettleTime;
        if (_cursor.isNull(_cursorIndexOfSettleTime)) {
          _tmpSettleTime = null;
        } else {
          _tmpSettleTime = _cursor.getString(_cursorIndexOfSettleTime);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Integer _tmpRevision;
        if (_cursor.isNull(_cursorIndexOfRevision)) {
          _tmpRevision = null;
        } else {
          _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        // create_time is passed to the entity as the stored text, slashes included; the dash form
        // exists only inside the SQL comparison.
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
        final String _tmpOrderMode;
        if (_cursor.isNull(_cursorIndexOfOrderMode)) {
          _tmpOrderMode = null;
        } else {
          _tmpOrderMode = _cursor.getString(_cursorIndexOfOrderMode);
        }
        final BigDecimal _tmpAdditionalFee;
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfAdditionalFee)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfAdditionalFee);
        }
        _tmpAdditionalFee = TypeUtils$1.toBigDecimal(_tmp_12);
        final BigDecimal _tmpTaxAmount;
        final String _tmp_13;
        if (_cursor.isNull(_cursorIndexOfTaxAmount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getString(_cursorIndexOfTaxAmount);
        }
        _tmpTaxAmount = TypeUtils$1.toBigDecimal(_tmp_13);
        final BigDecimal _tmpGoodsIncome;
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGoodsIncome)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGoodsIncome);
        }
        _tmpGoodsIncome = TypeUtils$1.toBigDecimal(_tmp_14);
        final Boolean _tmpCalculate;
        final Integer _tmp_15;
        if (_cursor.isNull(_cursorIndexOfCalculate)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getInt(_cursorIndexOfCalculate);
        }
        // Three-state mapping: null for NULL, false for 0, true for any other integer.
        _tmpCalculate = _tmp_15 == null ? null : _tmp_15 != 0;
        final int _tmpCurrencyPoint;
        _tmpCurrencyPoint = _cursor.getInt(_cursorIndexOfCurrencyPoint);
        final String _tmpCurrencyCalculation;
        if (_cursor.isNull(_cursorIndexOfCurrencyCalculation)) {
          _tmpCurrencyCalculation = null;
        } else {
          _tmpCurrencyCalculation = _cursor.getString(_cursorIndexOfCurrencyCalculation);
        }
        final Boolean _tmpReceptionPay;
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfReceptionPay)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfReceptionPay);
        }
        _tmpReceptionPay = _tmp_16 == null ? null : _tmp_16 != 0;
        final String _tmpBillingDate;
        if (_cursor.isNull(_cursorIndexOfBillingDate)) {
          _tmpBillingDate = null;
        } else {
          _tmpBillingDate = _cursor.getString(_cursorIndexOfBillingDate);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final boolean _tmpReported;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_17 != 0;
        final String _tmpDeviceSn;
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _tmpDeviceSn = null;
        } else {
          _tmpDeviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        final Boolean _tmpAutoSettle;
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        _tmpAutoSettle = _tmp_18 == null ? null : _tmp_18 != 0;
        final Long _tmpSettleUserId;
        if (_cursor.isNull(_cursorIndexOfSettleUserId)) {
          _tmpSettleUserId = null;
        } else {
          _tmpSettleUserId = _cursor.getLong(_cursorIndexOfSettleUserId);
        }
        final String _tmpSettleSource;
        if (_cursor.isNull(_cursorIndexOfSettleSource)) {
          _tmpSettleSource = null;
        } else {
          _tmpSettleSource = _cursor.getString(_cursorIndexOfSettleSource);
        }
        final Boolean _tmpLocked;
        final Integer _tmp_19;
        if (_cursor.isNull(_cursorIndexOfLocked)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getInt(_cursorIndexOfLocked);
        }
        _tmpLocked = _tmp_19 == null ? null : _tmp_19 != 0;
        final boolean _tmpIsDeleted;
        final int _tmp_20;
        _tmp_20 = _cursor.getInt(_cursorIndexOfIsDeleted);
        // Always false, because the query requires o.is_deleted = 0.
        _tmpIsDeleted = _tmp_20 != 0;
        final long _tmpDeletedAt;
        _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        // Each distinct order becomes one entity in sort order; detail rows are used only for
        // filtering and are not part of the result.
        _item = new OrderInfoEntity(_tmpId,_tmpOrderSn,_tmpTakeNo,_tmpOrderType,_tmpOrderMethod,_tmpDiningType,_tmpOrderStatus,_tmpOrderSource,_tmpVipMemId,_tmpPhone,_tmpTotalAmount,_tmpCouponAmount,_tmpDiscountAmount,_tmpPayAmount,_tmpEraseAmount,_tmpChangeAmount,_tmpActualAmount,_tmpDiscountType,_tmpDiscountValue,_tmpDiscountDiffAmount,_tmpServiceRate,_tmpServiceFee,_tmpMealEndTime,_tmpRemark,_tmpPayType,_tmpDeskRecordId,_tmpDeskId,_tmpDeskAreaId,_tmpTaxNo,_tmpServiceStaffId,_tmpServiceStaffName,_tmpAdditionalFeeItem,_tmpReason,_tmpSettleAmount,_tmpSettleTime,_tmpDeptId,_tmpRevision,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpOrderMode,_tmpAdditionalFee,_tmpTaxAmount,_tmpGoodsIncome,_tmpCalculate,_tmpCurrencyPoint,_tmpCurrencyCalculation,_tmpReceptionPay,_tmpBillingDate,_tmpHandoverId,_tmpReported,_tmpDeviceSn,_tmpAutoSettle,_tmpSettleUserId,_tmpSettleSource,_tmpLocked,_tmpIsDeleted,_tmpDeletedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Releases the cursor and query whether the loop finished or threw.
      _cursor.close();
      _statement.release();
    }
  }

  // Runs the shared statement once and returns executeUpdateDelete's count of affected rows. The
  // parameter order deptId, id, deletedAt differs from the bind order, so the binds below must not
  // follow the signature.
  public final int markDeleted(final long deptId, final long id, final long deletedAt) {
    // Checked before a statement is acquired, so a wrong-context call fails without holding one.
    __db.assertNotSuspendingTransaction();
    // The statement obtained here is handed back by release in the finally block on every path
    // that reaches the try.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDeleted.acquire();
    int _argIndex = 1;
    // Bind positions 1, 2 and 3 carry deletedAt, id and deptId, in that order. They must line up
    // with the placeholder order of the statement text.
    _stmt.bindLong(_argIndex, deletedAt);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, deptId);
    // Binding happens before the transaction begins; only the execute runs inside it.
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows the statement changed, which is passed back
      // unchanged; 0 means no row was affected.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // The transaction ends before the statement is handed back with release, and both steps run
      // even when execution throws.
      __db.endTransaction();
      __preparedStmtOfMarkDeleted.release(_stmt);
    }
  }

  // Wraps the interface's default updateHandoverId in one transaction and returns the count that
  // body produces. The writes it makes for the given handover id, shop, device and order ids
  // commit together, or roll back together if it throws.
  @Override
  public final int updateHandoverId(final long handoverId, final long deptId, final String deviceSn,
      final List<Long> orderIds) {
    __db.beginTransaction();
    try {
      // The result is captured before success is marked, so the count returned reflects writes
      // that are about to commit.
      final int _result = OrderInfoDao.super.updateHandoverId(handoverId, deptId, deviceSn, orderIds);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Wraps the default updateReported in one transaction and returns its count. Unlike
  // updateReportedRow below, it takes no flag, so what it writes is decided in the default body;
  // the transaction only guarantees that body's writes land together.
  @Override
  public final int updateReported(final long id, final long deptId) {
    __db.beginTransaction();
    try {
      // The default body is reached through OrderInfoDao.super, so this override is not
      // re-entered.
      final int _result = OrderInfoDao.super.updateReported(id, deptId);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts through the insertion adapter inside its own transaction and returns the long the
  // adapter reports for the new row.
  @Override
  public final long insertAndReturnId(final OrderInfoEntity orderInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The id is captured before setTransactionSuccessful so it can be returned after
      // endTransaction commits.
      final long _result = __insertionAdapterOfOrderInfoEntity.insertAndReturnId(orderInfo);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Assigns handoverId to the live orders among ids in the shop that have no handover yet, bumps
  // each changed row's revision, sets update_time, and returns how many rows changed. Orders that
  // already carry a handover id are skipped rather than overwritten, so a second call with the
  // same ids changes nothing and returns 0.
  @Override
  public final int updateHandoverIdInternal(final long handoverId, final long deptId,
      final String updateTime, final List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // COALESCE(revision, 0) + 1 treats a NULL revision as 0, so a row with no revision gets 1 and
    // a row at 4 gets 5.
    _stringBuilder.append("UPDATE order_info SET handover_id = ?, revision = COALESCE(revision, 0) + 1, update_time = ? WHERE is_deleted = 0 AND id IN (");
    // The statement is compiled on every call rather than kept prepared, because the number of
    // placeholders follows ids.size().
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    // handover_id IS NULL makes the assignment happen once per order. The revision guard leaves
    // rows at 2147483647, the largest Java int, untouched, so the increment cannot push a revision
    // past what the int-typed revision reads in this class can hold.
    _stringBuilder.append(") AND handover_id IS NULL AND dept_id = ? AND COALESCE(revision, 0) < 2147483647");
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    // Slots follow the text: handoverId at 1, updateTime at 2, the ids from 3 on, and deptId last.
    // For ids 5 and 6 that means handoverId at 1, updateTime at 2, the ids at 3 and 4, and deptId
    // at 5.
    _stmt.bindLong(1, handoverId);
    // A null updateTime binds NULL, so the changed rows get a NULL update_time rather than keeping
    // their old value.
    if (updateTime == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, updateTime);
    }
    int _argIndex = 3;
    // A null id binds NULL, which the IN test never matches, so it changes no row.
    for (final Long _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // _argIndex has advanced past the last id, so deptId lands on the final placeholder; with no
    // ids it stays at 3.
    _stmt.bindLong(_argIndex, deptId);
    // Binding and compiling happen outside the transaction; only the execute runs inside it.
    __db.beginTransaction();
    try {
      // The count covers only rows that passed every condition, so it can be lower than
      // ids.size().
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // The transaction ends first, then the compiled statement is closed. An IOException from
      // close is ignored, because by then the result or the original exception has already been
      // decided.
      __db.endTransaction();
      try {
        _stmt.close();
      } catch (java.io.IOException ignored) {
      }
    }
  }

  // Writes one key, value and timestamp through the shared marker statement inside a transaction.
  // release sits in the outer finally, so the statement is handed back even if beginTransaction or
  // the insert throws.
  @Override
  public final void writeSyncRequiredMarker(final String key, final String value, final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfWriteSyncRequiredMarker.acquire();
    // Key, value and time fill slots 1 to 3 in that order; insertOrderSyncMarker binds the same
    // slots the same way.
    _stmt.bindString(1, key);
    _stmt.bindString(2, value);
    _stmt.bindLong(3, updatedAt);
    try {
      __db.beginTransaction();
      try {
        // executeInsert returns the new row id, which this method discards.
        _stmt.executeInsert();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Runs after the inner finally has ended the transaction, so the statement is returned only
      // once no transaction from this call is open.
      __preparedStmtOfWriteSyncRequiredMarker.release(_stmt);
    }
  }

  // The marker is a core_key_value row keyed by shop and order, holding the order revision.
  @Override
  public final void insertOrderSyncMarker(final int revision, final long orderId, final Long deptId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfWriteSyncRequiredMarker.acquire();
    // The key joins a fixed prefix, the shop id and the order id with colons, so shop 7 and order
    // 42 give order_sync_required:7:42. Because deptId is a boxed Long, a null shop id becomes the
    // text null in the key instead of throwing.
    _stmt.bindString(1, "order_sync_required:" + deptId + ":" + orderId);
    // The revision is stored as its decimal text, so revision 3 is written as 3.
    _stmt.bindString(2, String.valueOf(revision));
    // The timestamp is the device clock in milliseconds at the moment of the call, taken here
    // rather than passed in by the caller.
    _stmt.bindLong(3, System.currentTimeMillis());
    try {
      __db.beginTransaction();
      try {
        // Runs inside its own transaction, nested if the caller already holds one, so a failure
        // rolls back only with the enclosing work.
        _stmt.executeInsert();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Hands the shared statement back on every path, leaving it free for writeSyncRequiredMarker
      // or the next marker write.
      __preparedStmtOfWriteSyncRequiredMarker.release(_stmt);
    }
  }

  // Sets the reported flag of one order in one shop through the shared statement and returns the
  // changed-row count from executeUpdateDelete.
  @Override
  public final int updateReportedRow(final boolean reported, final long id, final long deptId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateReportedRow.acquire();
    // The boolean is stored as 1 or 0, the same encoding the reads above decode with != 0.
    _stmt.bindLong(1, reported ? 1L : 0L);
    _stmt.bindLong(2, id);
    _stmt.bindLong(3, deptId);
    try {
      __db.beginTransaction();
      try {
        // The count is captured inside the inner try, so it is returned only after the inner
        // finally has ended the transaction.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Returns the statement after the transaction has ended, whether the update succeeded or
      // threw.
      __preparedStmtOfUpdateReportedRow.release(_stmt);
    }
  }
}
