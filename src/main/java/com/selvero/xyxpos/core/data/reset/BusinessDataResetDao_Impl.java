/*
 * Wipes per-department and per-shop point-of-sale business data from a Room database, using one
 * SQL statement per table or key group. Each statement is a ResetStatement whose SQL is chosen by
 * a numeric id fixed in the constructor. Every statement-backed method runs the same cycle: check
 * for a suspending transaction, acquire the shared statement, bind the id argument, execute inside
 * a transaction, then end the transaction and release the statement in finally. reset wraps the
 * interface's default reset in one outer transaction, so any of these methods it calls joins that
 * transaction instead of committing alone. Some deletes return the affected row count and the rest
 * discard it.
 */
package com.selvero.xyxpos.core.data.reset;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BusinessDataResetDao_Impl implements BusinessDataResetDao {
  // Database that compiles every statement and opens every transaction here; the same instance is
  // handed to each ResetStatement.
  public final CoreRoomDatabase_Impl __db;

  // One shared statement per SQL operation, created once and reused across calls; a method must
  // release what it acquires, otherwise the next acquire compiles a fresh statement instead of
  // reusing this one.
  public final ResetStatement __preparedStmtOfDeleteOrderProcessUploadTasks;

  public final ResetStatement __preparedStmtOfDeleteOrderProcessUploadBoundaries;

  public final ResetStatement __preparedStmtOfDeleteOrderProcessOrderLinks;

  public final ResetStatement __preparedStmtOfDeleteOrderBackendAcknowledgements;

  public final ResetStatement __preparedStmtOfDeleteOrderPaymentTransactions;

  public final ResetStatement __preparedStmtOfDeleteOrderAuditSnapshots;

  public final ResetStatement __preparedStmtOfDeleteOrderApprovalContinuations;

  public final ResetStatement __preparedStmtOfDeleteOrderGoodsItems;

  public final ResetStatement __preparedStmtOfDeleteOrderPackageItems;

  public final ResetStatement __preparedStmtOfDeleteOrderDetails;

  public final ResetStatement __preparedStmtOfDeleteOrderPayments;

  public final ResetStatement __preparedStmtOfDeleteOrderTaxRecords;

  public final ResetStatement __preparedStmtOfDeleteOrderAdditionalRecords;

  public final ResetStatement __preparedStmtOfDeleteOrderProcesses;

  public final ResetStatement __preparedStmtOfDeleteHoldOrders;

  public final ResetStatement __preparedStmtOfDeleteOrders;

  public final ResetStatement __preparedStmtOfDeleteDeskRecords;

  // This one updates rather than deletes: id 13 sets useStatus to EMPTY on the department's
  // desk_info rows.
  public final ResetStatement __preparedStmtOfResetDeskStatuses;

  public final ResetStatement __preparedStmtOfDeleteHandoverRecords;

  public final ResetStatement __preparedStmtOfDeleteMemberRechargeRecords;

  public final ResetStatement __preparedStmtOfDeleteInventoryLocks;

  public final ResetStatement __preparedStmtOfDeleteInventorySettings;

  public final ResetStatement __preparedStmtOfDeleteOperationalKeyValues;

  public final ResetStatement __preparedStmtOfDeleteResetOutboxEvents;

  public final ResetStatement __preparedStmtOfDeleteResetInboxEvents;

  // Id 21 is the only insert in the set and writes a core_key_value row with INSERT OR REPLACE.
  public final ResetStatement __preparedStmtOfUpsertResetKeyValue;

  // The ids pick the SQL in ResetStatement.createQuery and do not follow field order, so each
  // field's id must match the case that holds its query.
  public BusinessDataResetDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
    // Id 0 builds the order_process_upload_task delete keyed on dept_id.
    this.__preparedStmtOfDeleteOrderProcessUploadTasks = new ResetStatement(__db, 0);
    // Ids 22 to 28 cover the upload boundary, order link, backend acknowledgement, payment
    // transaction, audit snapshot, approval continuation and goods item deletes; 26 and 27 filter
    // on shop_id instead of dept_id.
    this.__preparedStmtOfDeleteOrderProcessUploadBoundaries = new ResetStatement(__db, 22);
    this.__preparedStmtOfDeleteOrderProcessOrderLinks = new ResetStatement(__db, 23);
    this.__preparedStmtOfDeleteOrderBackendAcknowledgements = new ResetStatement(__db, 24);
    this.__preparedStmtOfDeleteOrderPaymentTransactions = new ResetStatement(__db, 25);
    this.__preparedStmtOfDeleteOrderAuditSnapshots = new ResetStatement(__db, 26);
    this.__preparedStmtOfDeleteOrderApprovalContinuations = new ResetStatement(__db, 27);
    this.__preparedStmtOfDeleteOrderGoodsItems = new ResetStatement(__db, 28);
    // Id 29 has no case of its own and lands in the default branch, which returns the
    // order_package_item delete.
    this.__preparedStmtOfDeleteOrderPackageItems = new ResetStatement(__db, 29);
    // Ids 5 to 20 run in sequence from the order detail delete through the sync inbox delete and
    // match cases 5 to 20.
    this.__preparedStmtOfDeleteOrderDetails = new ResetStatement(__db, 5);
    this.__preparedStmtOfDeleteOrderPayments = new ResetStatement(__db, 6);
    this.__preparedStmtOfDeleteOrderTaxRecords = new ResetStatement(__db, 7);
    this.__preparedStmtOfDeleteOrderAdditionalRecords = new ResetStatement(__db, 8);
    this.__preparedStmtOfDeleteOrderProcesses = new ResetStatement(__db, 9);
    this.__preparedStmtOfDeleteHoldOrders = new ResetStatement(__db, 10);
    this.__preparedStmtOfDeleteOrders = new ResetStatement(__db, 11);
    this.__preparedStmtOfDeleteDeskRecords = new ResetStatement(__db, 12);
    this.__preparedStmtOfResetDeskStatuses = new ResetStatement(__db, 13);
    this.__preparedStmtOfDeleteHandoverRecords = new ResetStatement(__db, 14);
    this.__preparedStmtOfDeleteMemberRechargeRecords = new ResetStatement(__db, 15);
    this.__preparedStmtOfDeleteInventoryLocks = new ResetStatement(__db, 16);
    this.__preparedStmtOfDeleteInventorySettings = new ResetStatement(__db, 17);
    // Id 18 is the key-pattern delete with 58 placeholders, bound in deleteOperationalKeyValues.
    this.__preparedStmtOfDeleteOperationalKeyValues = new ResetStatement(__db, 18);
    this.__preparedStmtOfDeleteResetOutboxEvents = new ResetStatement(__db, 19);
    this.__preparedStmtOfDeleteResetInboxEvents = new ResetStatement(__db, 20);
    this.__preparedStmtOfUpsertResetKeyValue = new ResetStatement(__db, 21);
  }

  @Override
  public final int deleteOperationalKeyValues(final long deptId) {
    // Room's check rejects this blocking call while a coroutine-based transaction is active,
    // before any statement is taken.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOperationalKeyValues.acquire();
    // Each placeholder sits in a different key pattern, so the same deptId is bound to positions 1
    // through 58 in order. A pattern added to the query needs one more bind, because an unbound
    // placeholder is NULL, and concatenation with NULL matches no key.
    int _argIndex = 1;
    // With deptId 42 the first pattern becomes 'order_sync_required:42:%', so the key
    // 'order_sync_required:42:7' is deleted and a key for department 421 is not, because the colon
    // after the id must match.
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 6;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 7;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 8;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 9;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 10;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 11;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 12;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 13;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 14;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 15;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 16;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 17;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 18;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 19;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 20;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 21;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 22;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 23;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 24;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 25;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 26;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 27;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 28;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 29;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 30;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 31;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 32;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 33;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 34;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 35;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 36;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 37;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 38;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 39;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 40;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 41;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 42;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 43;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 44;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 45;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 46;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 47;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 48;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 49;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 50;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 51;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 52;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 53;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 54;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 55;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 56;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 57;
    _stmt.bindLong(_argIndex, deptId);
    _argIndex = 58;
    _stmt.bindLong(_argIndex, deptId);
    // Binding happens before the transaction opens. The delete runs inside it, so it commits alone
    // when called directly and joins the outer transaction when called from reset.
    __db.beginTransaction();
    try {
      // executeUpdateDelete reports how many rows the DELETE removed, which is 0 when no key
      // matched.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // endTransaction commits only if setTransactionSuccessful ran, so an exception from the
      // delete skips that call and rolls back; the statement is released in every case so the next
      // acquire can reuse it.
      __db.endTransaction();
      __preparedStmtOfDeleteOperationalKeyValues.release(_stmt);
    }
  }

  @Override
  public final int deleteResetInboxEvents(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteResetInboxEvents.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteResetInboxEvents.release(_stmt);
    }
  }

  @Override
  public final int deleteResetOutboxEvents(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteResetOutboxEvents.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteResetOutboxEvents.release(_stmt);
    }
  }

  // Runs the interface's default reset inside a single transaction.
  @Override
  public final BusinessDataResetDatabaseResult reset(final long deptId, final long shopId, final String marker) {
    // Nested beginTransaction calls made inside the default reset join this one. If any step
    // throws, endTransaction runs without the success flag and every change made so far rolls back
    // together.
    __db.beginTransaction();
    try {
      // deptId, shopId and marker pass through unchanged. The result is returned only on the path
      // that marks the transaction successful; if the default reset throws, the exception
      // propagates and nothing is returned.
      final BusinessDataResetDatabaseResult _result = BusinessDataResetDao.super.reset(deptId, shopId, marker);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public final void upsertResetKeyValue(final long updatedAt, final String key, final String value) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpsertResetKeyValue.acquire();
    // Binding follows the insert's column order (key, value, updated_at), not the method's
    // argument order, where updatedAt comes first.
    int _argIndex = 1;
    // A null key or value is bound as SQL NULL rather than passed to bindString.
    if (key == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, key);
    }
    _argIndex = 2;
    if (value == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, value);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, updatedAt);
    __db.beginTransaction();
    try {
      // executeInsert returns the new row id, which this method drops.
      _stmt.executeInsert();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpsertResetKeyValue.release(_stmt);
    }
  }

  @Override
  public final void deleteOrderProcessUploadTasks(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderProcessUploadTasks.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOrderProcessUploadTasks.release(_stmt);
    }
  }

  @Override
  public final void deleteOrderProcessUploadBoundaries(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderProcessUploadBoundaries.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOrderProcessUploadBoundaries.release(_stmt);
    }
  }

  @Override
  public final void deleteOrderProcessOrderLinks(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderProcessOrderLinks.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOrderProcessOrderLinks.release(_stmt);
    }
  }

  @Override
  public final void deleteOrderBackendAcknowledgements(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderBackendAcknowledgements.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOrderBackendAcknowledgements.release(_stmt);
    }
  }

  @Override
  public final void deleteOrderPaymentTransactions(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderPaymentTransactions.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOrderPaymentTransactions.release(_stmt);
    }
  }

  @Override
  public final void deleteOrderAuditSnapshots(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderAuditSnapshots.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOrderAuditSnapshots.release(_stmt);
    }
  }

  @Override
  public final void deleteOrderApprovalContinuations(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderApprovalContinuations.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOrderApprovalContinuations.release(_stmt);
    }
  }

  @Override
  public final void deleteOrderGoodsItems(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderGoodsItems.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOrderGoodsItems.release(_stmt);
    }
  }

  @Override
  public final void deleteOrderPackageItems(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderPackageItems.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOrderPackageItems.release(_stmt);
    }
  }

  @Override
  public final void deleteOrderDetails(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderDetails.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOrderDetails.release(_stmt);
    }
  }

  @Override
  public final void deleteOrderPayments(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderPayments.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOrderPayments.release(_stmt);
    }
  }

  @Override
  public final void deleteOrderTaxRecords(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderTaxRecords.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOrderTaxRecords.release(_stmt);
    }
  }

  @Override
  public final void deleteOrderAdditionalRecords(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderAdditionalRecords.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOrderAdditionalRecords.release(_stmt);
    }
  }

  @Override
  public final void deleteOrderProcesses(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrderProcesses.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOrderProcesses.release(_stmt);
    }
  }

  @Override
  public final void deleteHoldOrders(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteHoldOrders.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteHoldOrders.release(_stmt);
    }
  }

  @Override
  public final int deleteOrders(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrders.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOrders.release(_stmt);
    }
  }

  @Override
  public final int deleteDeskRecords(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDeskRecords.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDeskRecords.release(_stmt);
    }
  }

  @Override
  public final int resetDeskStatuses(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetDeskStatuses.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetDeskStatuses.release(_stmt);
    }
  }

  @Override
  public final void deleteHandoverRecords(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteHandoverRecords.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteHandoverRecords.release(_stmt);
    }
  }

  @Override
  public final void deleteMemberRechargeRecords(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMemberRechargeRecords.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteMemberRechargeRecords.release(_stmt);
    }
  }

  @Override
  public final void deleteInventoryLocks(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteInventoryLocks.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteInventoryLocks.release(_stmt);
    }
  }

  @Override
  public final int deleteInventorySettings(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteInventorySettings.acquire();
    _stmt.bindLong(1, shopId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteInventorySettings.release(_stmt);
    }
  }
}
