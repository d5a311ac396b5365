/*
 * Looks up one handover_record row by id and department and turns it into a HandoverRecordEntity.
 * getIncludingDeleted_2 binds both ids to a pooled query, runs it on the shared database handle,
 * and passes the first row, if there is one, to __entityFromCursor. __entityFromCursor finds each
 * column by name and builds the entity in constructor order. The method blocks the calling thread
 * until the cursor has been read and closed.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.handover.HandoverRecordEntity;
import com.selvero.xyxpos.core.data.db.CoreEntityInsertAdapter;
import java.util.ArrayList;
import java.util.List;

/**
 * Room access to handover_record, written the way the generated DAOs beside it are: one adapter or
 * statement per write, each write in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class HandoverRecordDao_Impl implements HandoverRecordDao {
  // Database handle that every query here runs on; the adapters below are built on this same
  // handle.
  public final CoreRoomDatabase_Impl __db;

  public final CoreEntityInsertAdapter __insertionAdapterOfHandoverRecordEntity;
  public final GoodsUnitDao_Impl$2 __updateAdapterOfHandoverRecordEntity;

  // Builds both adapters on the handle passed in; each number goes to its adapter's constructor
  // unchanged and is not read here.
  public HandoverRecordDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfHandoverRecordEntity = new CoreEntityInsertAdapter(__db, 25);
    this.__updateAdapterOfHandoverRecordEntity = new GoodsUnitDao_Impl$2(__db, 16);
  }

  // Returns the row whose id and dept_id both match, or null when none does. The SQL has no
  // is_deleted condition, so soft-deleted rows are returned as well, with their deleted flag set.
  public HandoverRecordEntity getIncludingDeleted_2(final long id, final long deptId) {
    final String _sql = "SELECT * FROM handover_record WHERE id = ? AND dept_id = ? LIMIT 1";
    // Takes a pooled query with two argument slots. The finally block hands it back through
    // release, so it must not be used after this method returns.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, id);
    _statement.bindLong(2, deptId);
    // Room throws here when the call comes from inside a suspending transaction, so this blocking
    // method must be called outside one.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // moveToFirst returns false on an empty cursor, so a miss gives null rather than an
      // exception. LIMIT 1 means at most one row is mapped.
      return _cursor.moveToFirst() ? __entityFromCursor(_cursor) : null;
    } finally {
      // The cursor and the pooled query are both released even when mapping throws, for example on
      // a missing column.
      _cursor.close();
      _statement.release();
    }
  }

  // Maps the cursor's current row without moving the cursor. Each column is looked up by name, so
  // the column order of SELECT * does not matter, and a missing column makes getColumnIndexOrThrow
  // throw.
  static HandoverRecordEntity __entityFromCursor(final Cursor _cursor) {
    final long _tmp0;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // id, emp_id and deleted_at are read with no null check because the entity takes primitive
      // longs for them.
      _tmp0 = _cursor.getLong(_i);
    }
    final Long _tmp1;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      // dept_id may be NULL, and it then stays null instead of being read as a number.
      _tmp1 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final long _tmp2;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "emp_id");
      _tmp2 = _cursor.getLong(_i);
    }
    final String _tmp3;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "begin_time");
      _tmp3 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp4;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      _tmp4 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final java.math.BigDecimal _tmp5;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "original_cash_reserve");
      // Money columns are read as text, or as null, and handed to TypeUtils$1.toBigDecimal. The
      // five money columns below follow the same pattern.
      _tmp5 = TypeUtils$1.toBigDecimal(_cursor.isNull(_i) ? null : _cursor.getString(_i));
    }
    final java.math.BigDecimal _tmp6;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "modified_cash_reserve");
      _tmp6 = TypeUtils$1.toBigDecimal(_cursor.isNull(_i) ? null : _cursor.getString(_i));
    }
    final java.math.BigDecimal _tmp7;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "original_cash");
      _tmp7 = TypeUtils$1.toBigDecimal(_cursor.isNull(_i) ? null : _cursor.getString(_i));
    }
    final java.math.BigDecimal _tmp8;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "modified_cash");
      _tmp8 = TypeUtils$1.toBigDecimal(_cursor.isNull(_i) ? null : _cursor.getString(_i));
    }
    final java.math.BigDecimal _tmp9;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "cashier_payment");
      _tmp9 = TypeUtils$1.toBigDecimal(_cursor.isNull(_i) ? null : _cursor.getString(_i));
    }
    final java.math.BigDecimal _tmp10;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "other_payment");
      _tmp10 = TypeUtils$1.toBigDecimal(_cursor.isNull(_i) ? null : _cursor.getString(_i));
    }
    final String _tmp11;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      _tmp11 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Long _tmp12;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_handover_id");
      _tmp12 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final boolean _tmp13;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      // Any nonzero stored value counts as deleted: 1 gives true and 0 gives false.
      _tmp13 = _cursor.getInt(_i) != 0;
    }
    final long _tmp14;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      _tmp14 = _cursor.getLong(_i);
    }
    // Argument order must follow the entity constructor. Swapping two values of the same type,
    // such as the two Long ids or the String times, would still compile but put the values in the
    // wrong fields.
    return new HandoverRecordEntity(_tmp0, _tmp1, _tmp2, _tmp3, _tmp4, _tmp5, _tmp6, _tmp7, _tmp8, _tmp9, _tmp10, _tmp11, _tmp12, _tmp13, _tmp14);
  }
}
