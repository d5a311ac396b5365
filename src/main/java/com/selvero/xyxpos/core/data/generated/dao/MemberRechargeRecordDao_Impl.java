/*
 * Reads and writes member_recharge_record rows, each scoped to a department. getById returns one
 * row or null, and getByHandoverId lists every row tied to one handover; both map rows through
 * __entityFromCursor. insert sends one entity through the insertion adapter inside its own
 * transaction. Every method blocks the calling thread and works on the single database handle
 * given to the constructor.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity;
import com.selvero.xyxpos.core.data.db.CoreEntityInsertAdapter;
import java.util.ArrayList;
import java.util.List;

/**
 * Room access to member_recharge_record, written the way the generated DAOs beside it are: one adapter or
 * statement per write, each write in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MemberRechargeRecordDao_Impl implements MemberRechargeRecordDao {
  public final CoreRoomDatabase_Impl __db;

  public final CoreEntityInsertAdapter __insertionAdapterOfMemberRechargeRecordEntity;
  public final GoodsUnitDao_Impl$2 __deletionAdapterOfMemberRechargeRecordEntity;
  public final GoodsUnitDao_Impl$2 __updateAdapterOfMemberRechargeRecordEntity;

  // All three adapters share the database handle, and the numbers go to the adapter constructors
  // unchanged.
  public MemberRechargeRecordDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfMemberRechargeRecordEntity = new CoreEntityInsertAdapter(__db, 28);
    this.__deletionAdapterOfMemberRechargeRecordEntity = new GoodsUnitDao_Impl$2(__db, 20);
    this.__updateAdapterOfMemberRechargeRecordEntity = new GoodsUnitDao_Impl$2(__db, 21);
  }

  // Both id and dept_id must match, so a correct id under another department gives null. LIMIT 1
  // means at most one row is mapped.
  @Override
  public MemberRechargeRecordEntity getById(final long id, final long deptId) {
    final String _sql = "SELECT * FROM member_recharge_record WHERE id = ? AND dept_id = ? LIMIT 1";
    // Pooled query with two slots, returned to the pool in the finally block once the cursor is
    // closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, id);
    _statement.bindLong(2, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      return _cursor.moveToFirst() ? __entityFromCursor(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Runs the adapter's insert inside a transaction. If the insert throws, setTransactionSuccessful
  // is skipped, endTransaction rolls the write back, and the exception reaches the caller.
  @Override
  public void insert(final MemberRechargeRecordEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMemberRechargeRecordEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Lists every recharge of one handover in one department. No match gives an empty list, never
  // null. Rows whose handover_id is NULL never match, because SQL NULL equals no bound value.
  @Override
  public List<MemberRechargeRecordEntity> getByHandoverId(final long handoverId, final long deptId) {
    final String _sql = "SELECT * FROM member_recharge_record WHERE handover_id = ? AND dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, handoverId);
    _statement.bindLong(2, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // Sizes the list from the row count. moveToNext starts from the position before the first
      // row, so the loop visits each row exactly once.
      final List<MemberRechargeRecordEntity> _result = new ArrayList<MemberRechargeRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityFromCursor(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Maps the current row by column name. id and member_id are read as primitives with no null
  // check; every other column keeps NULL as null.
  static MemberRechargeRecordEntity __entityFromCursor(final Cursor _cursor) {
    final long _tmp0;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      _tmp0 = _cursor.getLong(_i);
    }
    final Long _tmp1;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      _tmp1 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final long _tmp2;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "member_id");
      _tmp2 = _cursor.getLong(_i);
    }
    final Long _tmp3;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "staff_id");
      _tmp3 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final String _tmp4;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "staff_name");
      _tmp4 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final java.math.BigDecimal _tmp5;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      // amount is read as text, or as null, and converted by TypeUtils$1.toBigDecimal.
      _tmp5 = TypeUtils$1.toBigDecimal(_cursor.isNull(_i) ? null : _cursor.getString(_i));
    }
    final String _tmp6;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_code");
      _tmp6 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp7;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_type_name");
      _tmp7 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Long _tmp8;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_method_id");
      // The payment method and channel ids are optional, so NULL maps to null rather than a
      // number.
      _tmp8 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final Long _tmp9;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_channel_id");
      _tmp9 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final String _tmp10;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_no");
      _tmp10 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp11;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      _tmp11 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Long _tmp12;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "handover_id");
      // handover_id is the column that getByHandoverId filters on; a NULL here maps to null.
      _tmp12 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    // Passes thirteen values in constructor order. Several neighbours share a type (Long or
    // String), so a reordering would compile but put values in the wrong fields.
    return new MemberRechargeRecordEntity(_tmp0, _tmp1, _tmp2, _tmp3, _tmp4, _tmp5, _tmp6, _tmp7, _tmp8, _tmp9, _tmp10, _tmp11, _tmp12);
  }
}
