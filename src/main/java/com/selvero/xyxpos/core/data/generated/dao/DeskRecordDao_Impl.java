/*
 * Reads and writes desk_record rows for one shop, matching the shop id against deptId, and most
 * reads hide soft-deleted rows with is_deleted = 0. Id lists become an IN clause with one
 * placeholder per element, bound after the shop id. Several list reads share __queryRows, which
 * runs the query, maps rows through __entityFromCursor and releases the query. Deletion is soft:
 * markDeletedIds sets is_deleted and deleted_at, getDeletedIds reports which ids are already in
 * that state, and getIncludingDeleted still returns such rows. Inserts and updates each run their
 * adapter inside one transaction per call.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity;
import com.selvero.xyxpos.core.data.db.CoreEntityInsertAdapter;
import java.util.ArrayList;
import java.util.List;

/**
 * Room access to desk_record, written the way the generated DAOs beside it are: one adapter or
 * statement per write, each write in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeskRecordDao_Impl implements DeskRecordDao {
  // Shared database handle used for every query and transaction.
  public final CoreRoomDatabase_Impl __db;

  public final CoreEntityInsertAdapter __insertionAdapterOfDeskRecordEntity;
  public final EntityStatementAdapter __updateAdapterOfDeskRecordEntity;

  // The two adapters are built once and reused for all inserts and updates on this instance.
  public DeskRecordDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeskRecordEntity = new CoreEntityInsertAdapter(__db, 11);
    this.__updateAdapterOfDeskRecordEntity = new EntityStatementAdapter(__db, 20);
  }

  @Override
  public DeskRecordEntity getById(final Long id, final long shopId) {
    final String _sql = "SELECT * FROM desk_record WHERE id = ? AND deptId = ? AND is_deleted = 0 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // A null id binds SQL NULL, and id = NULL is never true, so a null id always returns null.
    if (id == null) { _statement.bindNull(1); } else { _statement.bindLong(1, id); }
    _statement.bindLong(2, shopId);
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
  public DeskRecordEntity getIncludingDeleted(final long id, final long shopId) {
    // There is no is_deleted filter, so unlike getById this still returns a soft-deleted row.
    final String _sql = "SELECT * FROM desk_record WHERE id = ? AND deptId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, id);
    _statement.bindLong(2, shopId);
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
  public List<DeskRecordEntity> getByIds(final long shopId, final List<Long> ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM desk_record WHERE deptId = ? AND is_deleted = 0 AND id IN (");
    // One ? per id follows the shop id: with ids [4, 9] the SQL ends "id IN (?,?)" and 1 + 2 = 3
    // arguments are bound.
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), 1 + ids.size());
    _statement.bindLong(1, shopId);
    int _argIndex = 2;
    for (final Long _item : ids) {
      // Null entries bind NULL, which matches no row, so they are skipped rather than failing the
      // query.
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
      final List<DeskRecordEntity> _result = new ArrayList<DeskRecordEntity>(_cursor.getCount());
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
  public List<Long> insertRows(final List<DeskRecordEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the list the adapter produces; an exception skips setTransactionSuccessful, so the
      // whole batch is rolled back.
      final List<Long> _result = __insertionAdapterOfDeskRecordEntity.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateRows(final List<DeskRecordEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The total from handleMultiple is captured inside the transaction and returned after
      // endTransaction commits.
      final int _total = __updateAdapterOfDeskRecordEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> getDeletedIds(final long shopId, final List<Long> ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Only the id column is selected, so the cursor is read at index 0 below rather than by name.
    // Ids that exist but are not deleted, or that belong to another shop, are left out.
    _stringBuilder.append("SELECT id FROM desk_record WHERE deptId = ? AND is_deleted = 1 AND id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), 1 + ids.size());
    _statement.bindLong(1, shopId);
    int _argIndex = 2;
    for (final Long _item : ids) {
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
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // A NULL id becomes a null element rather than 0.
        _result.add(_cursor.isNull(0) ? null : _cursor.getLong(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int markDeletedIds(final long shopId, final long deletedAt, final List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Argument positions follow the placeholders: deleted_at is 1, the ids are 2 through n + 1,
    // and the shop id comes last.
    _stringBuilder.append("UPDATE desk_record SET is_deleted = 1, deleted_at = ? WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // is_deleted = 0 leaves rows that are already deleted untouched, so their deleted_at keeps its
    // first value and they do not add to the returned count.
    _stringBuilder.append(") AND deptId = ? AND is_deleted = 0");
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    _stmt.bindLong(1, deletedAt);
    int _argIndex = 2;
    for (final Long _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // For 3 ids, the shop id goes to index 2 + 3 = 5, right after the ids at 2, 3 and 4.
    _stmt.bindLong(2 + _inputSize, shopId);
    __db.beginTransaction();
    try {
      // Returns how many rows changed: 2 when one of three ids was already deleted or does not
      // exist in the shop.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      try {
        // The compiled statement is closed after the transaction ends, whether or not the update
        // succeeded.
        _stmt.close();
      } catch (java.io.IOException ignored) {
      }
    }
  }

  @Override
  public List<DeskRecordEntity> getByOrderIds(final long shopId, final List<Long> orderIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Matches on orderId rather than id, so one order can match several records, and all
    // non-deleted ones in the shop are returned.
    _stringBuilder.append("SELECT * FROM desk_record WHERE deptId = ? AND is_deleted = 0 AND orderId IN (");
    StringUtil.appendPlaceholders(_stringBuilder, orderIds.size());
    _stringBuilder.append(")");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), 1 + orderIds.size());
    _statement.bindLong(1, shopId);
    int _argIndex = 2;
    for (final Long _item : orderIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    return __queryRows(_statement);
  }

  @Override
  public List<DeskRecordEntity> getLatestPerDesk(final long shopId) {
    // The subquery picks the highest id per deskId among the shop's non-deleted records, so each
    // desk yields its newest record. If desk 5 has records 10 and 12, only 12 is returned, and if
    // 12 is soft-deleted, 10 is. The shop id is bound twice because it appears in both the outer
    // and inner query. Rows whose deskId is NULL form one group too.
    final String _sql = "SELECT * FROM desk_record WHERE deptId = ? AND is_deleted = 0 AND id IN (SELECT MAX(id) FROM desk_record WHERE deptId = ? AND is_deleted = 0 GROUP BY deskId)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, shopId);
    _statement.bindLong(2, shopId);
    return __queryRows(_statement);
  }

  @Override
  public DeskRecordEntity getLatestByDeskExcluding(final long deskId, final long excludedId, final long shopId) {
    // ORDER BY id DESC LIMIT 1 gives the desk's newest live record other than excludedId, and null
    // when there is no other one.
    final String _sql = "SELECT * FROM desk_record WHERE deskId = ? AND id <> ? AND deptId = ? AND is_deleted = 0 ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindLong(1, deskId);
    _statement.bindLong(2, excludedId);
    _statement.bindLong(3, shopId);
    final List<DeskRecordEntity> _rows = __queryRows(_statement);
    // The single-row query goes through the list helper and takes its first element, or null when
    // the list is empty.
    return _rows.isEmpty() ? null : _rows.get(0);
  }

  @Override
  public List<DeskRecordEntity> getActiveRecordsByDeskId(final long deskId, final long shopId) {
    // A record counts as active only when its deskFlowStatus is one of the three listed values,
    // and results come oldest id first. A NULL status never matches.
    final String _sql = "SELECT * FROM desk_record WHERE deskId = ? AND deptId = ? AND is_deleted = 0 AND deskFlowStatus IN ('USING','DINING','TO_BE_CLEANED') ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, deskId);
    _statement.bindLong(2, shopId);
    return __queryRows(_statement);
  }

  @Override
  public List<DeskRecordEntity> getActiveRecords(final long shopId) {
    // The same active filter as the per-desk query, applied to every desk of the shop.
    final String _sql = "SELECT * FROM desk_record WHERE deptId = ? AND is_deleted = 0 AND deskFlowStatus IN ('USING','DINING','TO_BE_CLEANED') ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, shopId);
    return __queryRows(_statement);
  }

  // Runs and then releases the given query, so each statement passed in must be freshly acquired
  // and must not be used again after this returns.
  private List<DeskRecordEntity> __queryRows(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final List<DeskRecordEntity> _result = new ArrayList<DeskRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityFromCursor(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Columns are looked up by name on each row. Unlike the nullable columns, is_deleted and
  // deleted_at are read as primitives with no null check.
  static DeskRecordEntity __entityFromCursor(final Cursor _cursor) {
    final Long _tmp0;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      _tmp0 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final Long _tmp1;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "deskId");
      _tmp1 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final Integer _tmp2;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "dinerNumber");
      _tmp2 = _cursor.isNull(_i) ? null : (Integer) _cursor.getInt(_i);
    }
    final Long _tmp3;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      _tmp3 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final Long _tmp4;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "memberId");
      _tmp4 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final String _tmp5;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "memberText");
      _tmp5 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp6;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceStaffText");
      _tmp6 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp7;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "openDeskRemarkText");
      _tmp7 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp8;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "closeTime");
      _tmp8 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final Boolean _tmp9;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // Stored as an integer: 0 becomes false, any other value true, and NULL stays null.
      _tmp9 = _cursor.isNull(_i) ? null : (Boolean) (_cursor.getInt(_i) != 0);
    }
    final Long _tmp10;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      _tmp10 = _cursor.isNull(_i) ? null : (Long) _cursor.getLong(_i);
    }
    final String _tmp11;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "orderFlowStatus");
      _tmp11 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp12;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "deskFlowStatus");
      _tmp12 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp13;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "orderType");
      _tmp13 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp14;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      _tmp14 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp15;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      _tmp15 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp16;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      _tmp16 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final String _tmp17;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      _tmp17 = _cursor.isNull(_i) ? null : _cursor.getString(_i);
    }
    final boolean _tmp18;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      // Any non-zero value counts as deleted.
      _tmp18 = _cursor.getInt(_i) != 0;
    }
    final long _tmp19;
    {
      final int _i = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      _tmp19 = _cursor.getLong(_i);
    }
    return new DeskRecordEntity(_tmp0, _tmp1, _tmp2, _tmp3, _tmp4, _tmp5, _tmp6, _tmp7, _tmp8, _tmp9, _tmp10, _tmp11, _tmp12, _tmp13, _tmp14, _tmp15, _tmp16, _tmp17, _tmp18, _tmp19);
  }
}
