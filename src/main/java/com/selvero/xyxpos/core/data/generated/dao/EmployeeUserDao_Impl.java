/*
 * Reads and writes employee_user rows, where user_id identifies the user and shop_id the shop. The
 * interface's deptId parameters are bound to shop_id, not to the separate dept_id column. Reads
 * bind into a pooled query, map each cursor row with __entityFromCursor, and close the cursor and
 * release the query in finally blocks. Each write runs in one transaction per call: the bulk
 * insert and the single-row delete use adapters, while deleteAllForShop borrows a prepared
 * statement from a shared holder and returns it afterwards.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.staff.EmployeeUserEntity;
import com.selvero.xyxpos.core.data.db.CoreEntityInsertAdapter;
import com.selvero.xyxpos.core.data.db.TransitionStateStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * Room access to employee_user, written the way the generated DAOs beside it are: one adapter or
 * statement per write, each write in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EmployeeUserDao_Impl implements EmployeeUserDao {
  // Shared database handle for all queries, transactions and statements.
  public final CoreRoomDatabase_Impl __db;

  public final CoreEntityInsertAdapter __insertionAdapterOfEmployeeUserEntity;
  public final EntityStatementAdapter __deletionAdapterOfEmployeeUserEntity;
  public final EntityStatementAdapter __updateAdapterOfEmployeeUserEntity;
  public final TransitionStateStatement __preparedStmtOfDeleteAllForShop;

  // Adapters and the prepared-statement holder are built once here and reused by every call on
  // this instance.
  public EmployeeUserDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfEmployeeUserEntity = new CoreEntityInsertAdapter(__db, 12);
    this.__deletionAdapterOfEmployeeUserEntity = new EntityStatementAdapter(__db, 21);
    this.__updateAdapterOfEmployeeUserEntity = new EntityStatementAdapter(__db, 22);
    this.__preparedStmtOfDeleteAllForShop = new TransitionStateStatement(__db, 10);
  }

  @Override
  public List<EmployeeUserEntity> getAll(final long deptId) {
    // Returns rows whose shop_id matches; with no ORDER BY, the order is whatever SQLite returns,
    // and a shop with no staff gives an empty list.
    final String _sql = "SELECT * FROM employee_user WHERE shop_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // getCount presizes the list to the number of rows returned.
      final List<EmployeeUserEntity> _result = new ArrayList<EmployeeUserEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityFromCursor(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public EmployeeUserEntity getById(final long id, final long deptId) {
    // Both user_id and shop_id must match, so a user from another shop gives null; LIMIT 1 stops
    // at the first match.
    final String _sql = "SELECT * FROM employee_user WHERE user_id = ? AND shop_id = ? LIMIT 1";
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

  @Override
  public List<EmployeeUserEntity> getByIds(final long deptId, final List<Long> ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM employee_user WHERE shop_id = ? AND user_id IN (");
    // One placeholder per id follows the shop id: three ids produce "user_id IN (?,?,?)" with 4
    // bound arguments.
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), 1 + ids.size());
    _statement.bindLong(1, deptId);
    int _argIndex = 2;
    for (final Long _item : ids) {
      // A null id binds NULL and matches no row, so it is skipped rather than failing the query.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final List<EmployeeUserEntity> _result = new ArrayList<EmployeeUserEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityFromCursor(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertAll(final List<EmployeeUserEntity> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows go in one transaction; if the adapter throws partway, endTransaction rolls back
      // every row of the batch.
      __insertionAdapterOfEmployeeUserEntity.insert(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllForShop(final long deptId) {
    __db.assertNotSuspendingTransaction();
    // The statement is taken from the holder and bound to the shop id before the transaction
    // starts. The outer finally gives it back even when beginTransaction or the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllForShop.acquire();
    _stmt.bindLong(1, deptId);
    try {
      __db.beginTransaction();
      try {
        // Deletes every employee_user row of that shop, and the number of rows removed is not
        // returned.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAllForShop.release(_stmt);
    }
  }

  /** Deletes the row through the deletion adapter (statement 21: by user_id). */
  @Override
  public void delete(final EmployeeUserEntity entity) {
    __db.assertNotSuspendingTransaction();
    // The adapter's change commits only if it returns normally; any exception rolls it back.
    __db.beginTransaction();
    try {
      __deletionAdapterOfEmployeeUserEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Columns are fetched by name on every row, so a missing column throws. user_id and shop_id are
  // read as primitive longs, and the other columns keep NULL as null.
  static EmployeeUserEntity __entityFromCursor(final Cursor _cursor) {
    final long _tmp0;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      _tmp0 = _cursor.getLong(_i);
    }
    final long _tmp1;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      _tmp1 = _cursor.getLong(_i);
    }
    final String _tmp2;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      _tmp2 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp3;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_flag");
      _tmp3 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp4;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "password_expire_flag");
      _tmp4 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp5;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      _tmp5 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp6;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      _tmp6 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp7;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
      _tmp7 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp8;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      _tmp8 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp9;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "short_password");
      _tmp9 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp10;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      _tmp10 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Long _tmp11;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "role_id");
      _tmp11 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final String _tmp12;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "role_name");
      _tmp12 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp13;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "role_code");
      _tmp13 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp14;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "role_desc");
      _tmp14 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Integer _tmp15;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "ds_type");
      // ds_type is read as a nullable Integer, while ds_scope and the role columns around it are
      // text.
      _tmp15 = _cursor.isNull(_i) ? null : (Integer) _cursor.getInt(_i);
    }
    final String _tmp16;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "ds_scope");
      _tmp16 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp17;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "role_type");
      _tmp17 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Long _tmp18;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      // dept_id is read separately from shop_id and may be null.
      _tmp18 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final String _tmp19;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "support_terminal_codes");
      _tmp19 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp20;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "role_create_by");
      _tmp20 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp21;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "role_create_time");
      _tmp21 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    return new EmployeeUserEntity(_tmp0, _tmp1, _tmp2, _tmp3, _tmp4, _tmp5, _tmp6, _tmp7, _tmp8, _tmp9, _tmp10, _tmp11, _tmp12, _tmp13, _tmp14, _tmp15, _tmp16, _tmp17, _tmp18, _tmp19, _tmp20, _tmp21);
  }
}
