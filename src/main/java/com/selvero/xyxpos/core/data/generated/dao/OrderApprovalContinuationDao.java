/*
 * Declares queries on order_approval_continuation rows keyed by detail id and shop id, and adds a
 * default upsert. upsert reads the row for that pair directly through the database of
 * OrderApprovalContinuationDao_Impl. It skips any row already soft-deleted and otherwise passes
 * the entity to that class's insertion adapter inside a transaction.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import java.util.List;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import com.selvero.xyxpos.core.data.order.OrderApprovalContinuationEntity;

public interface OrderApprovalContinuationDao {
  /**
   * The live continuation of a detail in the shop, or null.
   */
  OrderApprovalContinuationEntity getByDetailId(long detailId, long shopId);

  /**
   * Soft-deletes the live continuations of the orders in the shop; returns how many rows changed.
   */
  int markDeletedByOrderIds(long shopId, List<Long> orderIds);

  /**
   * Moves the live continuation from expectedState to state when its context_json is still
   * expectedContextJson; returns how many rows changed.
   */
  int transitionState(String state, long updatedAt, long detailId, long shopId, String expectedState, String expectedContextJson);

  /**
   * Works only when this DAO is an OrderApprovalContinuationDao_Impl, since it casts this to reach
   * the database and the insertion adapter; any other implementation throws ClassCastException at
   * the cast.
   */
  public default void upsert(OrderApprovalContinuationEntity entity) {
    final long detailId = entity.getDetailId();
    final long shopId = entity.getShopId();
    final OrderApprovalContinuationDao_Impl impl = (OrderApprovalContinuationDao_Impl) this;
    // The lookup has no is_deleted filter, so it finds soft-deleted rows too, which is what lets
    // the check below leave them untouched.
    final String _sql = "SELECT * FROM order_approval_continuation WHERE detail_id = ? AND shop_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, detailId);
    _statement.bindLong(2, shopId);
    final RoomDatabase database = impl.__db;
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = database.query(_statement, null);
    final OrderApprovalContinuationEntity existing;
    try {
      final int _cursorIndexOfDetailId = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfActionType = CursorUtil.getColumnIndexOrThrow(_cursor, "action_type");
      final int _cursorIndexOfContextJson = CursorUtil.getColumnIndexOrThrow(_cursor, "context_json");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      // With no row the lookup yields null and the entity goes on to the insert; a found row is
      // mapped in full, although only its isDeleted flag is consulted.
      if (_cursor.moveToFirst()) {
        final long _tmpDetailId = _cursor.getLong(_cursorIndexOfDetailId);
        final long _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final long _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        final String _tmpActionType = _cursor.isNull(_cursorIndexOfActionType) ? null : _cursor.getString(_cursorIndexOfActionType);
        final String _tmpContextJson = _cursor.isNull(_cursorIndexOfContextJson) ? null : _cursor.getString(_cursorIndexOfContextJson);
        final String _tmpState = _cursor.isNull(_cursorIndexOfState) ? null : _cursor.getString(_cursorIndexOfState);
        final long _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        // is_deleted maps by a nonzero test, so 1 marks the row deleted and 0 keeps it live.
        final boolean _tmpIsDeleted = _cursor.getInt(_cursorIndexOfIsDeleted) != 0;
        final long _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        existing = new OrderApprovalContinuationEntity(_tmpDetailId,_tmpShopId,_tmpOrderId,_tmpActionType,_tmpContextJson,_tmpState,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsDeleted,_tmpDeletedAt);
      } else {
        existing = null;
      }
    } finally {
      // The cursor and pooled query are released on every path, before the write begins.
      _cursor.close();
      _statement.release();
    }
    // a soft-deleted continuation is left as it is
    if (existing != null && existing.isDeleted()) {
      return;
    }
    // The write runs in its own transaction, separate from the read above; if the insert throws,
    // endTransaction rolls it back.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      impl.__insertionAdapterOfOrderApprovalContinuationEntity.insert(entity);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }
}
