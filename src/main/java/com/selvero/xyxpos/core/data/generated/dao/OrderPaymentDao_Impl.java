/*
 * Stores and reads payment rows of the order_payment table through a Room database, and nearly
 * every query is limited to one dept_id. Writes run inside their own begin, mark-successful, end
 * transaction, so a failure partway through a call rolls that call back. Reads run a query, look
 * up the 34 columns by name, build one OrderPaymentEntity per row and close the cursor and release
 * the query in a finally block. Methods that take a list build their SQL per call, with one
 * placeholder per element, and bind the list in order. The database field, the insertion adapter
 * and the delete statement holder are created once in the constructor and shared by every call.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity;
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OrderPaymentDao with blocking calls that run on the calling thread. Every method
 * first asks the database to confirm that the call is not made inside a suspending transaction,
 * which Room requires for blocking DAO methods, so callers in coroutines must move work off such a
 * transaction first.
 */
public final class OrderPaymentDao_Impl implements OrderPaymentDao {
  /**
   * The one database that every query, statement and transaction in this class runs against; it is
   * assigned once and never replaced.
   */
  public final CoreRoomDatabase_Impl __db;

  /**
   * Does the row writing for both insert and insertAll, with one entity or with a list; in both
   * cases it runs inside the transaction those methods open around it.
   */
  public final SyncLedgerInsertionAdapter __insertionAdapterOfOrderPaymentEntity;

  /**
   * Holder for the statement that deleteByOrderId runs; each use takes it with acquire() and must
   * give it back with release(), which deleteByOrderId does in its finally block.
   */
  public final ShopInfoStatement __preparedStmtOfDeleteByOrderId;

  /**
   * Builds the shared helpers once per DAO instance, each against the same database, so every
   * later call of insert, insertAll and deleteByOrderId reuses these objects; the integer
   * arguments are passed as they stand.
   */
  public OrderPaymentDao_Impl(final CoreRoomDatabase_Impl __db) {
    // Assigned before any helper is built, so the field is already set when the helpers receive
    // the database.
    this.__db = __db;
    this.__insertionAdapterOfOrderPaymentEntity = new SyncLedgerInsertionAdapter(this, __db, 8);
    new EntityBindingAdapter(__db, 4);
    new EntityBindingAdapter(this, __db, 5);
    // Built with the same database; its acquire and release pair is what deleteByOrderId depends
    // on.
    this.__preparedStmtOfDeleteByOrderId = new ShopInfoStatement(__db, 10);
  }

  @Override
  public void insert(final OrderPaymentEntity payment) {
    // Runs before the transaction begins, so a misuse throws without leaving a transaction open.
    __db.assertNotSuspendingTransaction();
    // Opens the transaction that makes the single insert all-or-nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfOrderPaymentEntity.insert(payment);
      // Reached only when the insert returned normally; if it threw, this line is skipped and the
      // end call below rolls the write back while the exception still reaches the caller.
      __db.setTransactionSuccessful();
    } finally {
      // Always runs: it commits when success was marked and otherwise rolls back, so no path
      // leaves the transaction open.
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<OrderPaymentEntity> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Hands the whole list to the adapter's list form instead of looping here, which keeps the
      // full batch inside the one transaction opened above.
      __insertionAdapterOfOrderPaymentEntity.insert(items);
      // Marked only after the whole batch was written, so a partial batch is never committed.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByOrderId(final long orderId, final long deptId) {
    __db.assertNotSuspendingTransaction();
    // Taken before the transaction starts; the matching release sits in the finally block below,
    // after the transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOrderId.acquire();
    int _argIndex = 1;
    // orderId goes to placeholder 1 and deptId to placeholder 2; swapping them would target
    // different rows or none.
    _stmt.bindLong(_argIndex, orderId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, deptId);
    // The delete gets its own transaction, committed only if the statement ran without throwing.
    __db.beginTransaction();
    try {
      // The returned count of removed rows is not used, so zero matches is not treated as an error
      // and the caller cannot tell whether anything was deleted.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Given back after endTransaction, so the statement returns to the holder whether the delete
      // committed or threw.
      __preparedStmtOfDeleteByOrderId.release(_stmt);
    }
  }

  @Override
  public OrderPaymentEntity getById(final Long id, final long deptId) {
    // LIMIT 1 caps the result at one row even if several rows share the same id and dept_id, so
    // only the first one found is mapped.
    final String _sql = "SELECT * FROM order_payment WHERE id = ? AND dept_id = ? LIMIT 1";
    // Takes a pooled query object sized for exactly two arguments; release() in the finally block
    // hands it back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Null needs bindNull because bindLong takes a primitive long; unboxing null there would
    // throw.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, id);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    // Checked after binding but before the query is sent, so a call from inside a suspending
    // transaction throws without reading the table.
    __db.assertNotSuspendingTransaction();
    // Runs the query on the calling thread; passing null means no cancellation signal is attached.
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // Column positions are looked up by name, so the order of columns behind SELECT * does not
      // matter; a column missing from the table throws here, and the finally block still closes
      // the cursor.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfChannelType = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_type");
      final int _cursorIndexOfQrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_code");
      final int _cursorIndexOfPayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_time");
      final int _cursorIndexOfExpireTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaySource = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfFeeRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_rate");
      final int _cursorIndexOfFeeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_amount");
      final int _cursorIndexOfRoutingType = CursorUtil.getColumnIndexOrThrow(_cursor, "routing_type");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfCollectionStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_id");
      final int _cursorIndexOfCollectionStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_name");
      final int _cursorIndexOfCollectionSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_source_sn");
      final int _cursorIndexOfRefundStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_id");
      final int _cursorIndexOfRefundStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_name");
      final int _cursorIndexOfRefundSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_source_sn");
      final int _cursorIndexOfConfirmedChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_amount");
      final int _cursorIndexOfConfirmedChangeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_time");
      final int _cursorIndexOfRefundedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "refunded_amount");
      final OrderPaymentEntity _result;
      // moveToFirst is false on an empty cursor, which is how a missing row becomes a null return
      // rather than an exception.
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        // Checks for SQL NULL first because getLong returns a primitive long that cannot express
        // NULL; this keeps an absent id as null instead of a number.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpPayStatus;
        if (_cursor.isNull(_cursorIndexOfPayStatus)) {
          _tmpPayStatus = null;
        } else {
          _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
        }
        final BigDecimal _tmpTotalAmount;
        // total_amount is read as text and passed to TypeUtils$1.toBigDecimal; a SQL NULL is
        // passed as null instead of being read, so the converter alone decides what a null amount
        // becomes.
        _tmpTotalAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfTotalAmount) ? null : _cursor.getString(_cursorIndexOfTotalAmount));
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final String _tmpChannelType;
        if (_cursor.isNull(_cursorIndexOfChannelType)) {
          _tmpChannelType = null;
        } else {
          _tmpChannelType = _cursor.getString(_cursorIndexOfChannelType);
        }
        final String _tmpQrCode;
        if (_cursor.isNull(_cursorIndexOfQrCode)) {
          _tmpQrCode = null;
        } else {
          _tmpQrCode = _cursor.getString(_cursorIndexOfQrCode);
        }
        final String _tmpPayTime;
        if (_cursor.isNull(_cursorIndexOfPayTime)) {
          _tmpPayTime = null;
        } else {
          _tmpPayTime = _cursor.getString(_cursorIndexOfPayTime);
        }
        final String _tmpExpireTime;
        if (_cursor.isNull(_cursorIndexOfExpireTime)) {
          _tmpExpireTime = null;
        } else {
          _tmpExpireTime = _cursor.getString(_cursorIndexOfExpireTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        // Read back even though the query filtered on it, so the entity carries the same dept_id
        // that was asked for.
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
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final String _tmpPaySource;
        if (_cursor.isNull(_cursorIndexOfPaySource)) {
          _tmpPaySource = null;
        } else {
          _tmpPaySource = _cursor.getString(_cursorIndexOfPaySource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final BigDecimal _tmpFeeRate;
        // fee_rate follows the same text-then-convert path as total_amount, so a change in how
        // amounts are stored must keep all five BigDecimal columns in step.
        _tmpFeeRate = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfFeeRate) ? null : _cursor.getString(_cursorIndexOfFeeRate));
        final BigDecimal _tmpFeeAmount;
        _tmpFeeAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfFeeAmount) ? null : _cursor.getString(_cursorIndexOfFeeAmount));
        final String _tmpRoutingType;
        if (_cursor.isNull(_cursorIndexOfRoutingType)) {
          _tmpRoutingType = null;
        } else {
          _tmpRoutingType = _cursor.getString(_cursorIndexOfRoutingType);
        }
        final Long _tmpTargetId;
        if (_cursor.isNull(_cursorIndexOfTargetId)) {
          _tmpTargetId = null;
        } else {
          _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final Long _tmpCollectionStaffId;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffId)) {
          _tmpCollectionStaffId = null;
        } else {
          _tmpCollectionStaffId = _cursor.getLong(_cursorIndexOfCollectionStaffId);
        }
        final String _tmpCollectionStaffName;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffName)) {
          _tmpCollectionStaffName = null;
        } else {
          _tmpCollectionStaffName = _cursor.getString(_cursorIndexOfCollectionStaffName);
        }
        final String _tmpCollectionSourceSn;
        if (_cursor.isNull(_cursorIndexOfCollectionSourceSn)) {
          _tmpCollectionSourceSn = null;
        } else {
          _tmpCollectionSourceSn = _cursor.getString(_cursorIndexOfCollectionSourceSn);
        }
        final Long _tmpRefundStaffId;
        if (_cursor.isNull(_cursorIndexOfRefundStaffId)) {
          _tmpRefundStaffId = null;
        } else {
          _tmpRefundStaffId = _cursor.getLong(_cursorIndexOfRefundStaffId);
        }
        final String _tmpRefundStaffName;
        if (_cursor.isNull(_cursorIndexOfRefundStaffName)) {
          _tmpRefundStaffName = null;
        } else {
          _tmpRefundStaffName = _cursor.getString(_cursorIndexOfRefundStaffName);
        }
        final String _tmpRefundSourceSn;
        if (_cursor.isNull(_cursorIndexOfRefundSourceSn)) {
          _tmpRefundSourceSn = null;
        } else {
          _tmpRefundSourceSn = _cursor.getString(_cursorIndexOfRefundSourceSn);
        }
        final BigDecimal _tmpConfirmedChangeAmount;
        // confirmed_change_amount is converted like the other amounts, while its matching
        // confirmed_change_time below stays plain text.
        _tmpConfirmedChangeAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfConfirmedChangeAmount) ? null : _cursor.getString(_cursorIndexOfConfirmedChangeAmount));
        final String _tmpConfirmedChangeTime;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeTime)) {
          _tmpConfirmedChangeTime = null;
        } else {
          _tmpConfirmedChangeTime = _cursor.getString(_cursorIndexOfConfirmedChangeTime);
        }
        final BigDecimal _tmpRefundedAmount;
        _tmpRefundedAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfRefundedAmount) ? null : _cursor.getString(_cursorIndexOfRefundedAmount));
        // The 34 values are positional and must follow the OrderPaymentEntity constructor's
        // parameter order exactly; neighbouring values of the same type, such as payTime and
        // expireTime, would be swapped with no compile error if reordered.
        _result = new OrderPaymentEntity(_tmpId,_tmpOrderId,_tmpPayNo,_tmpPayStatus,_tmpTotalAmount,_tmpPayType,_tmpChannelType,_tmpQrCode,_tmpPayTime,_tmpExpireTime,_tmpRemark,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpPayTypeName,_tmpPaySource,_tmpVipMemId,_tmpSource,_tmpFeeRate,_tmpFeeAmount,_tmpRoutingType,_tmpTargetId,_tmpHandoverId,_tmpCollectionStaffId,_tmpCollectionStaffName,_tmpCollectionSourceSn,_tmpRefundStaffId,_tmpRefundStaffName,_tmpRefundSourceSn,_tmpConfirmedChangeAmount,_tmpConfirmedChangeTime,_tmpRefundedAmount);
      } else {
        _result = null;
      }
      // Returned from inside try, so the finally block still closes the cursor and releases the
      // query before the caller receives the entity.
      return _result;
    } finally {
      // Runs on every exit, including a throw from a column lookup; the cursor is closed first,
      // then the query is handed back to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ArrayList<OrderPaymentEntity> getByIds(final long deptId, final List<Long> ids) {
    // The SQL is built per call because the number of placeholders depends on ids.size(), so no
    // single prepared statement fits every call.
    StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM order_payment WHERE id IN (");
    final int _inputSize = ids.size();
    // Appends one ? per element, separated by commas; for ids = [4, 8, 15] the SQL becomes SELECT
    // * FROM order_payment WHERE id IN (?,?,?) AND dept_id = ?.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // One argument per id plus one for deptId: three ids give four arguments.
    final int _argCount = _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds the ids to positions 1 through n in list order; a null element is bound as SQL NULL,
    // which equals no id, so it matches nothing without raising an error.
    for (Long _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // deptId takes the last position, n + 1, matching the single ? appended after the closing
    // parenthesis; with three ids that is position 4.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, deptId);
    // As in the other reads, the check comes after binding and before the query, so a misuse fails
    // before the table is read.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfChannelType = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_type");
      final int _cursorIndexOfQrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_code");
      final int _cursorIndexOfPayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_time");
      final int _cursorIndexOfExpireTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaySource = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfFeeRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_rate");
      final int _cursorIndexOfFeeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_amount");
      final int _cursorIndexOfRoutingType = CursorUtil.getColumnIndexOrThrow(_cursor, "routing_type");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfCollectionStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_id");
      final int _cursorIndexOfCollectionStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_name");
      final int _cursorIndexOfCollectionSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_source_sn");
      final int _cursorIndexOfRefundStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_id");
      final int _cursorIndexOfRefundStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_name");
      final int _cursorIndexOfRefundSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_source_sn");
      final int _cursorIndexOfConfirmedChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_amount");
      final int _cursorIndexOfConfirmedChangeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_time");
      final int _cursorIndexOfRefundedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "refunded_amount");
      // Pre-sized to the row count, so the list does not grow while rows are added.
      final ArrayList<OrderPaymentEntity> _result = new ArrayList<OrderPaymentEntity>(_cursor.getCount());
      // The cursor starts before the first row, so this loop visits each row once and an empty
      // cursor returns an empty list, never null.
      while (_cursor.moveToNext()) {
        final OrderPaymentEntity _item_1;
        final Long _tmpId;
        // The same NULL-first check as in getById: a row with NULL id yields an entity whose id is
        // null rather than a number.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpPayStatus;
        if (_cursor.isNull(_cursorIndexOfPayStatus)) {
          _tmpPayStatus = null;
        } else {
          _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
        }
        final BigDecimal _tmpTotalAmount;
        _tmpTotalAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfTotalAmount) ? null : _cursor.getString(_cursorIndexOfTotalAmount));
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final String _tmpChannelType;
        if (_cursor.isNull(_cursorIndexOfChannelType)) {
          _tmpChannelType = null;
        } else {
          _tmpChannelType = _cursor.getString(_cursorIndexOfChannelType);
        }
        final String _tmpQrCode;
        if (_cursor.isNull(_cursorIndexOfQrCode)) {
          _tmpQrCode = null;
        } else {
          _tmpQrCode = _cursor.getString(_cursorIndexOfQrCode);
        }
        final String _tmpPayTime;
        if (_cursor.isNull(_cursorIndexOfPayTime)) {
          _tmpPayTime = null;
        } else {
          _tmpPayTime = _cursor.getString(_cursorIndexOfPayTime);
        }
        final String _tmpExpireTime;
        if (_cursor.isNull(_cursorIndexOfExpireTime)) {
          _tmpExpireTime = null;
        } else {
          _tmpExpireTime = _cursor.getString(_cursorIndexOfExpireTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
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
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final String _tmpPaySource;
        if (_cursor.isNull(_cursorIndexOfPaySource)) {
          _tmpPaySource = null;
        } else {
          _tmpPaySource = _cursor.getString(_cursorIndexOfPaySource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final BigDecimal _tmpFeeRate;
        // fee_rate and fee_amount use the same text-to-BigDecimal conversion as total_amount; a
        // stored NULL is never passed to getString.
        _tmpFeeRate = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfFeeRate) ? null : _cursor.getString(_cursorIndexOfFeeRate));
        final BigDecimal _tmpFeeAmount;
        _tmpFeeAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfFeeAmount) ? null : _cursor.getString(_cursorIndexOfFeeAmount));
        final String _tmpRoutingType;
        if (_cursor.isNull(_cursorIndexOfRoutingType)) {
          _tmpRoutingType = null;
        } else {
          _tmpRoutingType = _cursor.getString(_cursorIndexOfRoutingType);
        }
        final Long _tmpTargetId;
        if (_cursor.isNull(_cursorIndexOfTargetId)) {
          _tmpTargetId = null;
        } else {
          _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final Long _tmpCollectionStaffId;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffId)) {
          _tmpCollectionStaffId = null;
        } else {
          _tmpCollectionStaffId = _cursor.getLong(_cursorIndexOfCollectionStaffId);
        }
        final String _tmpCollectionStaffName;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffName)) {
          _tmpCollectionStaffName = null;
        } else {
          _tmpCollectionStaffName = _cursor.getString(_cursorIndexOfCollectionStaffName);
        }
        final String _tmpCollectionSourceSn;
        if (_cursor.isNull(_cursorIndexOfCollectionSourceSn)) {
          _tmpCollectionSourceSn = null;
        } else {
          _tmpCollectionSourceSn = _cursor.getString(_cursorIndexOfCollectionSourceSn);
        }
        final Long _tmpRefundStaffId;
        if (_cursor.isNull(_cursorIndexOfRefundStaffId)) {
          _tmpRefundStaffId = null;
        } else {
          _tmpRefundStaffId = _cursor.getLong(_cursorIndexOfRefundStaffId);
        }
        final String _tmpRefundStaffName;
        if (_cursor.isNull(_cursorIndexOfRefundStaffName)) {
          _tmpRefundStaffName = null;
        } else {
          _tmpRefundStaffName = _cursor.getString(_cursorIndexOfRefundStaffName);
        }
        final String _tmpRefundSourceSn;
        if (_cursor.isNull(_cursorIndexOfRefundSourceSn)) {
          _tmpRefundSourceSn = null;
        } else {
          _tmpRefundSourceSn = _cursor.getString(_cursorIndexOfRefundSourceSn);
        }
        final BigDecimal _tmpConfirmedChangeAmount;
        _tmpConfirmedChangeAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfConfirmedChangeAmount) ? null : _cursor.getString(_cursorIndexOfConfirmedChangeAmount));
        final String _tmpConfirmedChangeTime;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeTime)) {
          _tmpConfirmedChangeTime = null;
        } else {
          _tmpConfirmedChangeTime = _cursor.getString(_cursorIndexOfConfirmedChangeTime);
        }
        final BigDecimal _tmpRefundedAmount;
        // refunded_amount is the last of the five amount columns converted through TypeUtils$1.
        _tmpRefundedAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfRefundedAmount) ? null : _cursor.getString(_cursorIndexOfRefundedAmount));
        // A new entity is built for each row, so no object is shared between items of the returned
        // list.
        _item_1 = new OrderPaymentEntity(_tmpId,_tmpOrderId,_tmpPayNo,_tmpPayStatus,_tmpTotalAmount,_tmpPayType,_tmpChannelType,_tmpQrCode,_tmpPayTime,_tmpExpireTime,_tmpRemark,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpPayTypeName,_tmpPaySource,_tmpVipMemId,_tmpSource,_tmpFeeRate,_tmpFeeAmount,_tmpRoutingType,_tmpTargetId,_tmpHandoverId,_tmpCollectionStaffId,_tmpCollectionStaffName,_tmpCollectionSourceSn,_tmpRefundStaffId,_tmpRefundStaffName,_tmpRefundSourceSn,_tmpConfirmedChangeAmount,_tmpConfirmedChangeTime,_tmpRefundedAmount);
        _result.add(_item_1);
      }
      // The returned ArrayList belongs to the caller; nothing in this class keeps a reference to
      // it.
      return _result;
    } finally {
      // Closed and released after the list is complete, so the entities never depend on the cursor
      // staying open.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ArrayList<OrderPaymentEntity> getByOrderId(final Long orderId, final long deptId) {
    // create_time is read as text, so the ascending sort uses SQLite's text comparison; id breaks
    // ties between rows with the same create_time, which keeps the order repeatable.
    final String _sql = "SELECT * FROM order_payment WHERE order_id = ? AND dept_id = ? ORDER BY create_time ASC, id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The null branch is what lets a null orderId through without an unboxing error, even though
    // the query can then match nothing.
    if (orderId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, orderId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    // Done before the query, as in each read, so a call from a suspending transaction never
    // reaches the table.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfChannelType = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_type");
      final int _cursorIndexOfQrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_code");
      final int _cursorIndexOfPayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_time");
      final int _cursorIndexOfExpireTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaySource = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfFeeRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_rate");
      final int _cursorIndexOfFeeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_amount");
      final int _cursorIndexOfRoutingType = CursorUtil.getColumnIndexOrThrow(_cursor, "routing_type");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfCollectionStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_id");
      final int _cursorIndexOfCollectionStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_name");
      final int _cursorIndexOfCollectionSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_source_sn");
      final int _cursorIndexOfRefundStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_id");
      final int _cursorIndexOfRefundStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_name");
      final int _cursorIndexOfRefundSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_source_sn");
      final int _cursorIndexOfConfirmedChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_amount");
      final int _cursorIndexOfConfirmedChangeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_time");
      final int _cursorIndexOfRefundedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "refunded_amount");
      // Sized from the cursor's row count, so the list does not grow while it is filled.
      final ArrayList<OrderPaymentEntity> _result = new ArrayList<OrderPaymentEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderPaymentEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          // Each returned row matched order_id = ?, so this value equals the orderId argument for
          // every entity in the list.
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpPayStatus;
        if (_cursor.isNull(_cursorIndexOfPayStatus)) {
          _tmpPayStatus = null;
        } else {
          _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
        }
        final BigDecimal _tmpTotalAmount;
        _tmpTotalAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfTotalAmount) ? null : _cursor.getString(_cursorIndexOfTotalAmount));
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final String _tmpChannelType;
        if (_cursor.isNull(_cursorIndexOfChannelType)) {
          _tmpChannelType = null;
        } else {
          _tmpChannelType = _cursor.getString(_cursorIndexOfChannelType);
        }
        final String _tmpQrCode;
        if (_cursor.isNull(_cursorIndexOfQrCode)) {
          _tmpQrCode = null;
        } else {
          _tmpQrCode = _cursor.getString(_cursorIndexOfQrCode);
        }
        final String _tmpPayTime;
        if (_cursor.isNull(_cursorIndexOfPayTime)) {
          _tmpPayTime = null;
        } else {
          _tmpPayTime = _cursor.getString(_cursorIndexOfPayTime);
        }
        final String _tmpExpireTime;
        if (_cursor.isNull(_cursorIndexOfExpireTime)) {
          _tmpExpireTime = null;
        } else {
          _tmpExpireTime = _cursor.getString(_cursorIndexOfExpireTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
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
        // A NULL create_time stays null here; in the ascending ORDER BY above SQLite puts NULL
        // before any text, so such rows come first in the list.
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
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final String _tmpPaySource;
        if (_cursor.isNull(_cursorIndexOfPaySource)) {
          _tmpPaySource = null;
        } else {
          _tmpPaySource = _cursor.getString(_cursorIndexOfPaySource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final BigDecimal _tmpFeeRate;
        _tmpFeeRate = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfFeeRate) ? null : _cursor.getString(_cursorIndexOfFeeRate));
        final BigDecimal _tmpFeeAmount;
        _tmpFeeAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfFeeAmount) ? null : _cursor.getString(_cursorIndexOfFeeAmount));
        final String _tmpRoutingType;
        if (_cursor.isNull(_cursorIndexOfRoutingType)) {
          _tmpRoutingType = null;
        } else {
          _tmpRoutingType = _cursor.getString(_cursorIndexOfRoutingType);
        }
        final Long _tmpTargetId;
        if (_cursor.isNull(_cursorIndexOfTargetId)) {
          _tmpTargetId = null;
        } else {
          _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final Long _tmpCollectionStaffId;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffId)) {
          _tmpCollectionStaffId = null;
        } else {
          _tmpCollectionStaffId = _cursor.getLong(_cursorIndexOfCollectionStaffId);
        }
        final String _tmpCollectionStaffName;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffName)) {
          _tmpCollectionStaffName = null;
        } else {
          _tmpCollectionStaffName = _cursor.getString(_cursorIndexOfCollectionStaffName);
        }
        final String _tmpCollectionSourceSn;
        if (_cursor.isNull(_cursorIndexOfCollectionSourceSn)) {
          _tmpCollectionSourceSn = null;
        } else {
          _tmpCollectionSourceSn = _cursor.getString(_cursorIndexOfCollectionSourceSn);
        }
        final Long _tmpRefundStaffId;
        if (_cursor.isNull(_cursorIndexOfRefundStaffId)) {
          _tmpRefundStaffId = null;
        } else {
          _tmpRefundStaffId = _cursor.getLong(_cursorIndexOfRefundStaffId);
        }
        final String _tmpRefundStaffName;
        if (_cursor.isNull(_cursorIndexOfRefundStaffName)) {
          _tmpRefundStaffName = null;
        } else {
          _tmpRefundStaffName = _cursor.getString(_cursorIndexOfRefundStaffName);
        }
        final String _tmpRefundSourceSn;
        if (_cursor.isNull(_cursorIndexOfRefundSourceSn)) {
          _tmpRefundSourceSn = null;
        } else {
          _tmpRefundSourceSn = _cursor.getString(_cursorIndexOfRefundSourceSn);
        }
        final BigDecimal _tmpConfirmedChangeAmount;
        _tmpConfirmedChangeAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfConfirmedChangeAmount) ? null : _cursor.getString(_cursorIndexOfConfirmedChangeAmount));
        final String _tmpConfirmedChangeTime;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeTime)) {
          _tmpConfirmedChangeTime = null;
        } else {
          _tmpConfirmedChangeTime = _cursor.getString(_cursorIndexOfConfirmedChangeTime);
        }
        final BigDecimal _tmpRefundedAmount;
        _tmpRefundedAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfRefundedAmount) ? null : _cursor.getString(_cursorIndexOfRefundedAmount));
        // Arguments stay in constructor order, as in every reader of this class; a change to the
        // entity's parameters must be made in all five places.
        _item = new OrderPaymentEntity(_tmpId,_tmpOrderId,_tmpPayNo,_tmpPayStatus,_tmpTotalAmount,_tmpPayType,_tmpChannelType,_tmpQrCode,_tmpPayTime,_tmpExpireTime,_tmpRemark,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpPayTypeName,_tmpPaySource,_tmpVipMemId,_tmpSource,_tmpFeeRate,_tmpFeeAmount,_tmpRoutingType,_tmpTargetId,_tmpHandoverId,_tmpCollectionStaffId,_tmpCollectionStaffName,_tmpCollectionSourceSn,_tmpRefundStaffId,_tmpRefundStaffName,_tmpRefundSourceSn,_tmpConfirmedChangeAmount,_tmpConfirmedChangeTime,_tmpRefundedAmount);
        _result.add(_item);
      }
      // Rows are added in cursor order, so the list keeps the create_time, id order from the SQL.
      return _result;
    } finally {
      // Runs whether mapping finished or threw, so the cursor is never left open.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ArrayList<OrderPaymentEntity> getByOrderIds(final long deptId, final List<Long> orderIds) {
    // Built per call because the IN list length varies with orderIds.size().
    StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM order_payment WHERE order_id IN (");
    final int _inputSize = orderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    // Appended after the dept_id placeholder and holding no ?, so the argument count stays
    // orderIds.size() + 1.
    _stringBuilder.append(" ORDER BY order_id ASC, create_time ASC, id ASC");
    final String _sql = _stringBuilder.toString();
    // For orderIds = [30, 10] this is 3: positions 1 and 2 for the orders and 3 for deptId.
    final int _argCount = _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds order ids to positions 1 through n in list order; a null element is bound as SQL NULL
    // and matches no row, and a repeated order id does not repeat its rows.
    for (Long _item : orderIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // deptId goes right after the last order id, at position n + 1.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    // The query runs on the calling thread and is not wrapped in a transaction.
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfChannelType = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_type");
      final int _cursorIndexOfQrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_code");
      final int _cursorIndexOfPayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_time");
      final int _cursorIndexOfExpireTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaySource = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfFeeRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_rate");
      final int _cursorIndexOfFeeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_amount");
      final int _cursorIndexOfRoutingType = CursorUtil.getColumnIndexOrThrow(_cursor, "routing_type");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfCollectionStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_id");
      final int _cursorIndexOfCollectionStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_name");
      final int _cursorIndexOfCollectionSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_source_sn");
      final int _cursorIndexOfRefundStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_id");
      final int _cursorIndexOfRefundStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_name");
      final int _cursorIndexOfRefundSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_source_sn");
      final int _cursorIndexOfConfirmedChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_amount");
      final int _cursorIndexOfConfirmedChangeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_time");
      final int _cursorIndexOfRefundedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "refunded_amount");
      // Pre-sized to the cursor's row count to avoid growing while rows are added.
      final ArrayList<OrderPaymentEntity> _result = new ArrayList<OrderPaymentEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderPaymentEntity _item_1;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpOrderId;
        // Because order_id IN (...) cannot match a NULL order_id, every row returned here has a
        // non-null order_id; the guard still runs for each row.
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpPayStatus;
        if (_cursor.isNull(_cursorIndexOfPayStatus)) {
          _tmpPayStatus = null;
        } else {
          _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
        }
        final BigDecimal _tmpTotalAmount;
        _tmpTotalAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfTotalAmount) ? null : _cursor.getString(_cursorIndexOfTotalAmount));
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final String _tmpChannelType;
        if (_cursor.isNull(_cursorIndexOfChannelType)) {
          _tmpChannelType = null;
        } else {
          _tmpChannelType = _cursor.getString(_cursorIndexOfChannelType);
        }
        final String _tmpQrCode;
        if (_cursor.isNull(_cursorIndexOfQrCode)) {
          _tmpQrCode = null;
        } else {
          _tmpQrCode = _cursor.getString(_cursorIndexOfQrCode);
        }
        final String _tmpPayTime;
        if (_cursor.isNull(_cursorIndexOfPayTime)) {
          _tmpPayTime = null;
        } else {
          _tmpPayTime = _cursor.getString(_cursorIndexOfPayTime);
        }
        final String _tmpExpireTime;
        if (_cursor.isNull(_cursorIndexOfExpireTime)) {
          _tmpExpireTime = null;
        } else {
          _tmpExpireTime = _cursor.getString(_cursorIndexOfExpireTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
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
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final String _tmpPaySource;
        if (_cursor.isNull(_cursorIndexOfPaySource)) {
          _tmpPaySource = null;
        } else {
          _tmpPaySource = _cursor.getString(_cursorIndexOfPaySource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final BigDecimal _tmpFeeRate;
        _tmpFeeRate = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfFeeRate) ? null : _cursor.getString(_cursorIndexOfFeeRate));
        final BigDecimal _tmpFeeAmount;
        _tmpFeeAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfFeeAmount) ? null : _cursor.getString(_cursorIndexOfFeeAmount));
        final String _tmpRoutingType;
        if (_cursor.isNull(_cursorIndexOfRoutingType)) {
          _tmpRoutingType = null;
        } else {
          _tmpRoutingType = _cursor.getString(_cursorIndexOfRoutingType);
        }
        final Long _tmpTargetId;
        if (_cursor.isNull(_cursorIndexOfTargetId)) {
          _tmpTargetId = null;
        } else {
          _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        }
        final Long _tmpHandoverId;
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final Long _tmpCollectionStaffId;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffId)) {
          _tmpCollectionStaffId = null;
        } else {
          _tmpCollectionStaffId = _cursor.getLong(_cursorIndexOfCollectionStaffId);
        }
        final String _tmpCollectionStaffName;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffName)) {
          _tmpCollectionStaffName = null;
        } else {
          _tmpCollectionStaffName = _cursor.getString(_cursorIndexOfCollectionStaffName);
        }
        final String _tmpCollectionSourceSn;
        if (_cursor.isNull(_cursorIndexOfCollectionSourceSn)) {
          _tmpCollectionSourceSn = null;
        } else {
          _tmpCollectionSourceSn = _cursor.getString(_cursorIndexOfCollectionSourceSn);
        }
        final Long _tmpRefundStaffId;
        if (_cursor.isNull(_cursorIndexOfRefundStaffId)) {
          _tmpRefundStaffId = null;
        } else {
          _tmpRefundStaffId = _cursor.getLong(_cursorIndexOfRefundStaffId);
        }
        final String _tmpRefundStaffName;
        if (_cursor.isNull(_cursorIndexOfRefundStaffName)) {
          _tmpRefundStaffName = null;
        } else {
          _tmpRefundStaffName = _cursor.getString(_cursorIndexOfRefundStaffName);
        }
        final String _tmpRefundSourceSn;
        if (_cursor.isNull(_cursorIndexOfRefundSourceSn)) {
          _tmpRefundSourceSn = null;
        } else {
          _tmpRefundSourceSn = _cursor.getString(_cursorIndexOfRefundSourceSn);
        }
        final BigDecimal _tmpConfirmedChangeAmount;
        // Converted like the other amount columns; a NULL column reaches the converter as null.
        _tmpConfirmedChangeAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfConfirmedChangeAmount) ? null : _cursor.getString(_cursorIndexOfConfirmedChangeAmount));
        final String _tmpConfirmedChangeTime;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeTime)) {
          _tmpConfirmedChangeTime = null;
        } else {
          _tmpConfirmedChangeTime = _cursor.getString(_cursorIndexOfConfirmedChangeTime);
        }
        final BigDecimal _tmpRefundedAmount;
        _tmpRefundedAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfRefundedAmount) ? null : _cursor.getString(_cursorIndexOfRefundedAmount));
        // Each row becomes its own entity; rows of one order sit next to each other in the list
        // because of the ORDER BY.
        _item_1 = new OrderPaymentEntity(_tmpId,_tmpOrderId,_tmpPayNo,_tmpPayStatus,_tmpTotalAmount,_tmpPayType,_tmpChannelType,_tmpQrCode,_tmpPayTime,_tmpExpireTime,_tmpRemark,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpPayTypeName,_tmpPaySource,_tmpVipMemId,_tmpSource,_tmpFeeRate,_tmpFeeAmount,_tmpRoutingType,_tmpTargetId,_tmpHandoverId,_tmpCollectionStaffId,_tmpCollectionStaffName,_tmpCollectionSourceSn,_tmpRefundStaffId,_tmpRefundStaffName,_tmpRefundSourceSn,_tmpConfirmedChangeAmount,_tmpConfirmedChangeTime,_tmpRefundedAmount);
        _result.add(_item_1);
      }
      // Returned in SQL order, so callers can group payments by walking the list and watching for
      // a change in orderId.
      return _result;
    } finally {
      // Always closed and released, whether the list was completed or a row failed to map.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateHandoverId(final long handoverId, final long deptId, final List<Long> ids) {
    // Checked before any SQL is built, so a misuse costs nothing and opens no transaction.
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = new StringBuilder();
    // handover_id = ? comes first in the SQL, so handoverId binds at position 1 and the ids start
    // at position 2, one later than in getByIds.
    _stringBuilder.append("UPDATE order_payment SET handover_id = ? WHERE id IN (");
    final int _inputSize = ids.size();
    // An empty ids list yields IN (), which SQLite accepts and which matches no row, so the update
    // changes nothing.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // handover_id IS NULL limits the update to unassigned rows; ids that already carry a handover
    // are skipped silently, with no error.
    _stringBuilder.append(") AND handover_id IS NULL AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh for each call because the placeholder count varies; it is closed in the
    // finally block, unlike the fixed delete statement, which is handed back with release().
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, handoverId);
    _argIndex = 2;
    for (Long _item : ids) {
      // A null element is bound as SQL NULL, which equals no id, so it updates nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Example: ids = [7, 9] bind handoverId at 1, 7 at 2, 9 at 3, and deptId at 2 + 2 = 4.
    _argIndex = 2 + _inputSize;
    _stmt.bindLong(_argIndex, deptId);
    // The transaction begins only after all arguments are bound, so a binding failure never leaves
    // a transaction open.
    __db.beginTransaction();
    try {
      // The count of updated rows is not returned, so callers cannot learn how many of the ids
      // were still unassigned.
      _stmt.executeUpdateDelete();
      // Marked only after the update ran without throwing, so a failed update is rolled back by
      // the end call.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      try {
        // The statement is Closeable, so close can declare IOException; it is caught here so a
        // close failure neither replaces an exception from the update nor masks its result.
        _stmt.close();
      } catch (java.io.IOException ignored) {
      }
    }
  }

  @Override
  public boolean existsById(final long id) {
    // EXISTS always yields one row holding 1 or 0, so the result comes from that single value and
    // not from whether rows were returned.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM order_payment WHERE id = ?)";
    // Sized for one argument, the id; it goes back to the pool in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final boolean _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        // Column 0 is read by position because the query returns one unnamed expression; any
        // non-zero value counts as true.
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        // Fallback for an empty cursor, returning false rather than throwing.
        _result = false;
      }
      // Returned from inside try, so the cursor is closed and the query released before the caller
      // sees the answer.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ArrayList<OrderPaymentEntity> getByHandoverId(final Long handoverId, final long deptId) {
    // IS instead of =, so a null handoverId finds the rows not yet assigned to any handover, the
    // same rows updateHandoverId could still change, while a non-null value matches as = would.
    final String _sql = "SELECT * FROM order_payment WHERE handover_id IS ? AND dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Binding SQL NULL here is meaningful, unlike in getById and getByOrderId, because IS NULL is
    // true for rows with no handover.
    if (handoverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, handoverId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    // Runs outside any transaction, so a concurrent updateHandoverId can commit before or after
    // this read, but not part-way through it.
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfPayNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      final int _cursorIndexOfPayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_status");
      final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_amount");
      final int _cursorIndexOfPayType = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type");
      final int _cursorIndexOfChannelType = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_type");
      final int _cursorIndexOfQrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_code");
      final int _cursorIndexOfPayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_time");
      final int _cursorIndexOfExpireTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfPayTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      final int _cursorIndexOfPaySource = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_source");
      final int _cursorIndexOfVipMemId = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_mem_id");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfFeeRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_rate");
      final int _cursorIndexOfFeeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "fee_amount");
      final int _cursorIndexOfRoutingType = CursorUtil.getColumnIndexOrThrow(_cursor, "routing_type");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
      // Looked up like every other column; the handover_id value read below reflects what the IS
      // condition matched.
      final int _cursorIndexOfHandoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      final int _cursorIndexOfCollectionStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_id");
      final int _cursorIndexOfCollectionStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_staff_name");
      final int _cursorIndexOfCollectionSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_source_sn");
      final int _cursorIndexOfRefundStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_id");
      final int _cursorIndexOfRefundStaffName = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_staff_name");
      final int _cursorIndexOfRefundSourceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_source_sn");
      final int _cursorIndexOfConfirmedChangeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_amount");
      final int _cursorIndexOfConfirmedChangeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed_change_time");
      final int _cursorIndexOfRefundedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "refunded_amount");
      // Sized to the row count so adding rows does not grow the list.
      final ArrayList<OrderPaymentEntity> _result = new ArrayList<OrderPaymentEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderPaymentEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpPayNo;
        if (_cursor.isNull(_cursorIndexOfPayNo)) {
          _tmpPayNo = null;
        } else {
          _tmpPayNo = _cursor.getString(_cursorIndexOfPayNo);
        }
        final String _tmpPayStatus;
        if (_cursor.isNull(_cursorIndexOfPayStatus)) {
          _tmpPayStatus = null;
        } else {
          _tmpPayStatus = _cursor.getString(_cursorIndexOfPayStatus);
        }
        final BigDecimal _tmpTotalAmount;
        _tmpTotalAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfTotalAmount) ? null : _cursor.getString(_cursorIndexOfTotalAmount));
        final String _tmpPayType;
        if (_cursor.isNull(_cursorIndexOfPayType)) {
          _tmpPayType = null;
        } else {
          _tmpPayType = _cursor.getString(_cursorIndexOfPayType);
        }
        final String _tmpChannelType;
        if (_cursor.isNull(_cursorIndexOfChannelType)) {
          _tmpChannelType = null;
        } else {
          _tmpChannelType = _cursor.getString(_cursorIndexOfChannelType);
        }
        final String _tmpQrCode;
        if (_cursor.isNull(_cursorIndexOfQrCode)) {
          _tmpQrCode = null;
        } else {
          _tmpQrCode = _cursor.getString(_cursorIndexOfQrCode);
        }
        final String _tmpPayTime;
        if (_cursor.isNull(_cursorIndexOfPayTime)) {
          _tmpPayTime = null;
        } else {
          _tmpPayTime = _cursor.getString(_cursorIndexOfPayTime);
        }
        final String _tmpExpireTime;
        if (_cursor.isNull(_cursorIndexOfExpireTime)) {
          _tmpExpireTime = null;
        } else {
          _tmpExpireTime = _cursor.getString(_cursorIndexOfExpireTime);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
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
        final String _tmpPayTypeName;
        if (_cursor.isNull(_cursorIndexOfPayTypeName)) {
          _tmpPayTypeName = null;
        } else {
          _tmpPayTypeName = _cursor.getString(_cursorIndexOfPayTypeName);
        }
        final String _tmpPaySource;
        if (_cursor.isNull(_cursorIndexOfPaySource)) {
          _tmpPaySource = null;
        } else {
          _tmpPaySource = _cursor.getString(_cursorIndexOfPaySource);
        }
        final Long _tmpVipMemId;
        if (_cursor.isNull(_cursorIndexOfVipMemId)) {
          _tmpVipMemId = null;
        } else {
          _tmpVipMemId = _cursor.getLong(_cursorIndexOfVipMemId);
        }
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        final BigDecimal _tmpFeeRate;
        _tmpFeeRate = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfFeeRate) ? null : _cursor.getString(_cursorIndexOfFeeRate));
        final BigDecimal _tmpFeeAmount;
        _tmpFeeAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfFeeAmount) ? null : _cursor.getString(_cursorIndexOfFeeAmount));
        final String _tmpRoutingType;
        if (_cursor.isNull(_cursorIndexOfRoutingType)) {
          _tmpRoutingType = null;
        } else {
          _tmpRoutingType = _cursor.getString(_cursorIndexOfRoutingType);
        }
        final Long _tmpTargetId;
        if (_cursor.isNull(_cursorIndexOfTargetId)) {
          _tmpTargetId = null;
        } else {
          _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        }
        final Long _tmpHandoverId;
        // When handoverId was null every returned row has a NULL handover_id, so this field comes
        // back null for all of them; otherwise it equals the argument.
        if (_cursor.isNull(_cursorIndexOfHandoverId)) {
          _tmpHandoverId = null;
        } else {
          _tmpHandoverId = _cursor.getLong(_cursorIndexOfHandoverId);
        }
        final Long _tmpCollectionStaffId;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffId)) {
          _tmpCollectionStaffId = null;
        } else {
          _tmpCollectionStaffId = _cursor.getLong(_cursorIndexOfCollectionStaffId);
        }
        final String _tmpCollectionStaffName;
        if (_cursor.isNull(_cursorIndexOfCollectionStaffName)) {
          _tmpCollectionStaffName = null;
        } else {
          _tmpCollectionStaffName = _cursor.getString(_cursorIndexOfCollectionStaffName);
        }
        final String _tmpCollectionSourceSn;
        if (_cursor.isNull(_cursorIndexOfCollectionSourceSn)) {
          _tmpCollectionSourceSn = null;
        } else {
          _tmpCollectionSourceSn = _cursor.getString(_cursorIndexOfCollectionSourceSn);
        }
        final Long _tmpRefundStaffId;
        if (_cursor.isNull(_cursorIndexOfRefundStaffId)) {
          _tmpRefundStaffId = null;
        } else {
          _tmpRefundStaffId = _cursor.getLong(_cursorIndexOfRefundStaffId);
        }
        final String _tmpRefundStaffName;
        if (_cursor.isNull(_cursorIndexOfRefundStaffName)) {
          _tmpRefundStaffName = null;
        } else {
          _tmpRefundStaffName = _cursor.getString(_cursorIndexOfRefundStaffName);
        }
        final String _tmpRefundSourceSn;
        if (_cursor.isNull(_cursorIndexOfRefundSourceSn)) {
          _tmpRefundSourceSn = null;
        } else {
          _tmpRefundSourceSn = _cursor.getString(_cursorIndexOfRefundSourceSn);
        }
        final BigDecimal _tmpConfirmedChangeAmount;
        _tmpConfirmedChangeAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfConfirmedChangeAmount) ? null : _cursor.getString(_cursorIndexOfConfirmedChangeAmount));
        final String _tmpConfirmedChangeTime;
        if (_cursor.isNull(_cursorIndexOfConfirmedChangeTime)) {
          _tmpConfirmedChangeTime = null;
        } else {
          _tmpConfirmedChangeTime = _cursor.getString(_cursorIndexOfConfirmedChangeTime);
        }
        final BigDecimal _tmpRefundedAmount;
        _tmpRefundedAmount = TypeUtils$1.toBigDecimal(_cursor.isNull(_cursorIndexOfRefundedAmount) ? null : _cursor.getString(_cursorIndexOfRefundedAmount));
        // Built in the same 34-argument order as in the other readers; all five must change
        // together if the entity's constructor changes.
        _item = new OrderPaymentEntity(_tmpId,_tmpOrderId,_tmpPayNo,_tmpPayStatus,_tmpTotalAmount,_tmpPayType,_tmpChannelType,_tmpQrCode,_tmpPayTime,_tmpExpireTime,_tmpRemark,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpPayTypeName,_tmpPaySource,_tmpVipMemId,_tmpSource,_tmpFeeRate,_tmpFeeAmount,_tmpRoutingType,_tmpTargetId,_tmpHandoverId,_tmpCollectionStaffId,_tmpCollectionStaffName,_tmpCollectionSourceSn,_tmpRefundStaffId,_tmpRefundStaffName,_tmpRefundSourceSn,_tmpConfirmedChangeAmount,_tmpConfirmedChangeTime,_tmpRefundedAmount);
        _result.add(_item);
      }
      // The returned list may be empty, never null: no matching row simply leaves it without
      // items.
      return _result;
    } finally {
      // Closed and released on every exit, including exceptions thrown while mapping a row.
      _cursor.close();
      _statement.release();
    }
  }
}
