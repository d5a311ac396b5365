/*
 * Stores and checks the local bookkeeping for uploading order processes: links between processes
 * and orders, per-process upload tasks, upload boundaries that freeze a group of tasks, and
 * backend acknowledgements of orders. Read methods bind a shop id plus an expanded IN list, map
 * cursor rows into entities, and always close the cursor and release the query. Companion
 * functions add the validation layer on top of those reads and single-row writes. They receive the
 * DAO as impl to reach its adapters and prepared statements. A task must already be stored by
 * insertUploadTask before freezeBoundary can attach it to a boundary.
 */
package com.selvero.xyxpos.core.data.order

import android.database.Cursor

import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.db.SupportSQLiteStatement
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl
import com.selvero.xyxpos.core.data.generated.dao.ShopInfoStatement
import com.selvero.xyxpos.core.data.reset.ResetStatement
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.sync.SyncLedgerInsertionAdapter
import com.selvero.xyxpos.core.diningqueue.DiningQueueDao_Impl_Adapter4
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

/**
 * Takes the Room database and builds the insertion adapters, update adapter and prepared
 * statements once. Every method, including the companion functions, reads and writes through that
 * one database instance.
 */
public class OrderProcessPersistenceDao_Impl(
  __db: CoreRoomDatabase_Impl,
) : OrderProcessPersistenceDao() {
  /**
   * The single database handle. Transactions begun on it nest inside any transaction the caller
   * already holds, so an outer caller can make several of these calls atomic.
   */
  @JvmField
  public val __db: CoreRoomDatabase_Impl

  /**
   * Adapter for link rows. Its insertAndReturnId result is ignored by insertProcessOrderLinks and
   * returned unchanged by insertLinkRow.
   */
  @JvmField
  public val __insertionAdapterOfOrderProcessOrderLinkEntity: SyncLedgerInsertionAdapter

  /**
   * Adapter for upload task rows, used only through insertTaskRow. insertUploadTask reads a -1 id
   * from it as no row inserted.
   */
  @JvmField
  public val __insertionAdapterOfOrderProcessUploadTaskEntity: SyncLedgerInsertionAdapter

  /**
   * Adapter for boundary rows, used through insertBoundaryRow, whose id freezeBoundary discards.
   */
  @JvmField
  public val __insertionAdapterOfOrderProcessUploadBoundaryEntity: SyncLedgerInsertionAdapter

  /**
   * Adapter for acknowledgement rows. applyBackendConfirmation treats a -1 id as a row already
   * present and then runs the advance statement instead.
   */
  @JvmField
  public val __insertionAdapterOfOrderBackendAcknowledgementEntity: SyncLedgerInsertionAdapter

  /**
   * Update adapter applied to a whole task entity by updateImportedTaskRow.
   */
  @JvmField
  public val __updateAdapterOfOrderProcessUploadTaskEntity: DiningQueueDao_Impl_Adapter4

  /**
   * Rewrites a void record. applyBackendConfirmation binds the new value, the current time and the
   * record key, in that order.
   */
  @JvmField
  public val __preparedStmtOfUpdateVoidRecordValue: ResetStatement

  /**
   * Attaches a stored task to a boundary. It takes eight parameters: boundary id, boundary type,
   * payload, digest, created time, shop, process id and owner. freezeBoundary requires it to
   * change exactly one row.
   */
  @JvmField
  public val __preparedStmtOfFreezeTaskRow: ResetStatement

  /**
   * Moves an acknowledgement forward. It is bound with revision, confirmed time, shop, order and
   * revision again.
   */
  @JvmField
  public val __preparedStmtOfAdvanceBackendAcknowledgementRow: ResetStatement

  /**
   * Bound with shop id and boundary id by confirmBoundaryRow.
   */
  @JvmField
  public val __preparedStmtOfConfirmBoundaryRow: ShopInfoStatement

  /**
   * Bound with the current time twice, then shop id and boundary id, by releaseBoundaryTasksRow.
   */
  @JvmField
  public val __preparedStmtOfReleaseBoundaryTasksRow: ShopInfoStatement

  /**
   * Each adapter and shared statement built here is reused across calls. Any method that acquires
   * a statement must hand it back with release in a finally block, or later calls cannot reuse it.
   */
  init {
    this.__db = __db
    this.__insertionAdapterOfOrderProcessOrderLinkEntity = SyncLedgerInsertionAdapter(__db, 24)
    this.__insertionAdapterOfOrderProcessUploadTaskEntity = SyncLedgerInsertionAdapter(__db, 25)
    this.__insertionAdapterOfOrderProcessUploadBoundaryEntity = SyncLedgerInsertionAdapter(__db, 26)
    this.__insertionAdapterOfOrderBackendAcknowledgementEntity = SyncLedgerInsertionAdapter(__db, 27)
    this.__updateAdapterOfOrderProcessUploadTaskEntity = DiningQueueDao_Impl_Adapter4(__db, 3)
    this.__preparedStmtOfUpdateVoidRecordValue = ResetStatement(__db, 1)
    ResetStatement(__db, 2)
    this.__preparedStmtOfFreezeTaskRow = ResetStatement(__db, 3)
    this.__preparedStmtOfAdvanceBackendAcknowledgementRow = ResetStatement(__db, 4)
    this.__preparedStmtOfConfirmBoundaryRow = ShopInfoStatement(__db, 22)
    this.__preparedStmtOfReleaseBoundaryTasksRow = ShopInfoStatement(__db, 23)
    ShopInfoStatement(__db, 24)
    ShopInfoStatement(__db, 25)
    ShopInfoStatement(__db, 26)
    ShopInfoStatement(__db, 27)
    ShopInfoStatement(__db, 28)
    ShopInfoStatement(__db, 29)
  }

  /**
   * Builds "IN (?,?,...)" with one placeholder per id after the shop placeholder. For example,
   * three ids produce four arguments: the shop at slot 1 and the ids at slots 2 to 4. SQLite
   * accepts an empty IN list, so no ids yields an empty result.
   */
  public override fun getBoundariesByIds(shopId: Long, ids: List<String>): ArrayList<OrderProcessUploadBoundaryEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM order_process_upload_boundary WHERE dept_id = ? AND boundary_id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    // The declared argument count must equal the placeholder count, which is the id count plus one
    // for the shop.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize + 1)
    _statement.bindLong(1, shopId)
    var _argIndex: Int = 2
    for (_item in ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex)
      } else {
        _statement.bindString(_argIndex, _item)
      }
      _argIndex++
    }
    val database: RoomDatabase = __db
    // Room's guard against running this blocking query inside a coroutine-based transaction. It
    // throws before any query runs.
    database.assertNotSuspendingTransaction()
    // The second argument is null, so the query cannot be cancelled from outside.
    val _cursor: Cursor = database.query(_statement, null)
    try {
      // Column positions are resolved once by name before the loop. A missing column throws
      // IllegalArgumentException, and the finally block still closes the cursor.
      val _cursorIndexOfShopId: Int = getColumnIndexOrThrow(_cursor, "dept_id")
      val _cursorIndexOfBoundaryId: Int = getColumnIndexOrThrow(_cursor, "boundary_id")
      val _cursorIndexOfBoundaryType: Int = getColumnIndexOrThrow(_cursor, "boundary_type")
      val _cursorIndexOfRequiredOrderRevisionsJson: Int = getColumnIndexOrThrow(_cursor, "required_order_revisions_json")
      val _cursorIndexOfProcessIdsJson: Int = getColumnIndexOrThrow(_cursor, "process_ids_json")
      val _cursorIndexOfBusinessReceipt: Int = getColumnIndexOrThrow(_cursor, "business_receipt")
      val _cursorIndexOfOwnerSn: Int = getColumnIndexOrThrow(_cursor, "owner_sn")
      val _cursorIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_cursor, "created_at_millis")
      val _cursorIndexOfDependenciesConfirmed: Int = getColumnIndexOrThrow(_cursor, "dependencies_confirmed")
      // The list is sized from the cursor row count, so a full result needs no regrowth.
      val _result: ArrayList<OrderProcessUploadBoundaryEntity> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        val _tmpShopId: Long = _cursor.getLong(_cursorIndexOfShopId)
        val _tmpBoundaryId = _cursor.getString(_cursorIndexOfBoundaryId)
        val _tmpBoundaryType = _cursor.getString(_cursorIndexOfBoundaryType)
        val _tmpRequiredOrderRevisionsJson = _cursor.getString(_cursorIndexOfRequiredOrderRevisionsJson)
        val _tmpProcessIdsJson = _cursor.getString(_cursorIndexOfProcessIdsJson)
        val _tmpBusinessReceipt = _cursor.getString(_cursorIndexOfBusinessReceipt)
        val _tmpOwnerSn = _cursor.getString(_cursorIndexOfOwnerSn)
        val _tmpCreatedAtMillis: Long = _cursor.getLong(_cursorIndexOfCreatedAtMillis)
        // The flag is stored as an integer, and any nonzero value reads as true.
        val _tmpDependenciesConfirmed: Boolean = _cursor.getInt(_cursorIndexOfDependenciesConfirmed) != 0
        _result.add(
            OrderProcessUploadBoundaryEntity(_tmpShopId,_tmpBoundaryId,_tmpBoundaryType,_tmpRequiredOrderRevisionsJson,_tmpProcessIdsJson,_tmpBusinessReceipt,_tmpOwnerSn,_tmpCreatedAtMillis,_tmpDependenciesConfirmed))
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Returns the first matching boundary or null. A null boundaryId is bound as SQL NULL, and
   * "boundary_id = NULL" is never true, so that case always returns null.
   */
  public override fun getBoundary(shopId: Long, boundaryId: String?): OrderProcessUploadBoundaryEntity? {
    val _sql: String = "SELECT * FROM order_process_upload_boundary WHERE dept_id = ? AND boundary_id = ? LIMIT 1"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
    _statement.bindLong(1, shopId)
    if (boundaryId == null) {
      _statement.bindNull(2)
    } else {
      _statement.bindString(2, boundaryId)
    }
    val database: RoomDatabase = __db
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = database.query(_statement, null)
    try {
      val _cursorIndexOfShopId: Int = getColumnIndexOrThrow(_cursor, "dept_id")
      val _cursorIndexOfBoundaryId: Int = getColumnIndexOrThrow(_cursor, "boundary_id")
      val _cursorIndexOfBoundaryType: Int = getColumnIndexOrThrow(_cursor, "boundary_type")
      val _cursorIndexOfRequiredOrderRevisionsJson: Int = getColumnIndexOrThrow(_cursor, "required_order_revisions_json")
      val _cursorIndexOfProcessIdsJson: Int = getColumnIndexOrThrow(_cursor, "process_ids_json")
      val _cursorIndexOfBusinessReceipt: Int = getColumnIndexOrThrow(_cursor, "business_receipt")
      val _cursorIndexOfOwnerSn: Int = getColumnIndexOrThrow(_cursor, "owner_sn")
      val _cursorIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_cursor, "created_at_millis")
      val _cursorIndexOfDependenciesConfirmed: Int = getColumnIndexOrThrow(_cursor, "dependencies_confirmed")
      val _result: OrderProcessUploadBoundaryEntity?
      if (_cursor.moveToFirst()) {
        val _tmpShopId: Long = _cursor.getLong(_cursorIndexOfShopId)
        val _tmpBoundaryId = _cursor.getString(_cursorIndexOfBoundaryId)
        val _tmpBoundaryType = _cursor.getString(_cursorIndexOfBoundaryType)
        val _tmpRequiredOrderRevisionsJson = _cursor.getString(_cursorIndexOfRequiredOrderRevisionsJson)
        val _tmpProcessIdsJson = _cursor.getString(_cursorIndexOfProcessIdsJson)
        val _tmpBusinessReceipt = _cursor.getString(_cursorIndexOfBusinessReceipt)
        val _tmpOwnerSn = _cursor.getString(_cursorIndexOfOwnerSn)
        val _tmpCreatedAtMillis: Long = _cursor.getLong(_cursorIndexOfCreatedAtMillis)
        val _tmpDependenciesConfirmed: Boolean = _cursor.getInt(_cursorIndexOfDependenciesConfirmed) != 0
        _result =
            OrderProcessUploadBoundaryEntity(_tmpShopId,_tmpBoundaryId,_tmpBoundaryType,_tmpRequiredOrderRevisionsJson,_tmpProcessIdsJson,_tmpBusinessReceipt,_tmpOwnerSn,_tmpCreatedAtMillis,_tmpDependenciesConfirmed)
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Returns every stored link of the given processes within the shop. insertProcessOrderLinks
   * compares these rows with incoming links to skip ones already stored.
   */
  public override fun getLinksForProcesses(shopId: Long, processIds: List<Long>): ArrayList<OrderProcessOrderLinkEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM order_process_order_link WHERE dept_id = ? AND process_id IN (")
    val _inputSize: Int = processIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize + 1)
    _statement.bindLong(1, shopId)
    var _argIndex: Int = 2
    for (_item in processIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex)
      } else {
        _statement.bindLong(_argIndex, _item)
      }
      _argIndex++
    }
    val database: RoomDatabase = __db
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = database.query(_statement, null)
    try {
      val _cursorIndexOfShopId: Int = getColumnIndexOrThrow(_cursor, "dept_id")
      val _cursorIndexOfProcessId: Int = getColumnIndexOrThrow(_cursor, "process_id")
      val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "order_id")
      val _cursorIndexOfRelationType: Int = getColumnIndexOrThrow(_cursor, "relation_type")
      val _result: ArrayList<OrderProcessOrderLinkEntity> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        val _tmpShopId: Long = _cursor.getLong(_cursorIndexOfShopId)
        val _tmpProcessId: Long = _cursor.getLong(_cursorIndexOfProcessId)
        val _tmpOrderId: Long = _cursor.getLong(_cursorIndexOfOrderId)
        val _tmpRelationType = _cursor.getString(_cursorIndexOfRelationType)
        _result.add(OrderProcessOrderLinkEntity(_tmpShopId,_tmpProcessId,_tmpOrderId,_tmpRelationType))
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Returns only those given ids that exist as order_process rows of the shop.
   * insertProcessOrderLinks uses the returned set as an existence check for process ids.
   */
  public override fun getProcessParentIds(shopId: Long, processIds: List<Long>): ArrayList<Long?> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT id FROM order_process WHERE dept_id = ? AND id IN (")
    val _inputSize: Int = processIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize + 1)
    _statement.bindLong(1, shopId)
    var _argIndex: Int = 2
    for (_item in processIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex)
      } else {
        _statement.bindLong(_argIndex, _item)
      }
      _argIndex++
    }
    val database: RoomDatabase = __db
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = database.query(_statement, null)
    try {
      val _result: ArrayList<Long?> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        // Column 0 is the selected id, and a NULL id is kept as null rather than dropped.
        _result.add(if (_cursor.isNull(0)) null else _cursor.getLong(0))
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Reads the first task of a shop and process, or null when there is none. insertUploadTask and
   * freezeBoundary both use it to compare an incoming task with the stored one.
   */
  public override fun getTask(shopId: Long, processId: Long): OrderProcessUploadTaskEntity? {
    val _sql: String = "SELECT * FROM order_process_upload_task WHERE dept_id = ? AND process_id = ? LIMIT 1"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
    _statement.bindLong(1, shopId)
    _statement.bindLong(2, processId)
    val database: RoomDatabase = __db
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = database.query(_statement, null)
    try {
      val _cursorIndexOfShopId: Int = getColumnIndexOrThrow(_cursor, "dept_id")
      val _cursorIndexOfProcessId: Int = getColumnIndexOrThrow(_cursor, "process_id")
      val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "order_id")
      val _cursorIndexOfRecordId: Int = getColumnIndexOrThrow(_cursor, "record_id")
      val _cursorIndexOfOwnerSn: Int = getColumnIndexOrThrow(_cursor, "owner_sn")
      val _cursorIndexOfTransport: Int = getColumnIndexOrThrow(_cursor, "transport")
      val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
      val _cursorIndexOfBoundaryId: Int = getColumnIndexOrThrow(_cursor, "boundary_id")
      val _cursorIndexOfBoundaryType: Int = getColumnIndexOrThrow(_cursor, "boundary_type")
      val _cursorIndexOfRequestPayload: Int = getColumnIndexOrThrow(_cursor, "request_payload")
      val _cursorIndexOfRequestDigest: Int = getColumnIndexOrThrow(_cursor, "request_digest")
      val _cursorIndexOfAttemptCount: Int = getColumnIndexOrThrow(_cursor, "attempt_count")
      val _cursorIndexOfNextAttemptAtMillis: Int = getColumnIndexOrThrow(_cursor, "next_attempt_at_millis")
      val _cursorIndexOfLeaseToken: Int = getColumnIndexOrThrow(_cursor, "lease_token")
      val _cursorIndexOfLeaseUntilMillis: Int = getColumnIndexOrThrow(_cursor, "lease_until_millis")
      val _cursorIndexOfLastError: Int = getColumnIndexOrThrow(_cursor, "last_error")
      val _cursorIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_cursor, "created_at_millis")
      val _cursorIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_cursor, "updated_at_millis")
      val _cursorIndexOfAcknowledgedAtMillis: Int = getColumnIndexOrThrow(_cursor, "acknowledged_at_millis")
      val _result: OrderProcessUploadTaskEntity?
      if (_cursor.moveToFirst()) {
        val _tmpShopId: Long = _cursor.getLong(_cursorIndexOfShopId)
        val _tmpProcessId: Long = _cursor.getLong(_cursorIndexOfProcessId)
        // Order id, record id and acknowledged time are read through isNull so that SQL NULL
        // becomes Kotlin null. The other columns are read directly.
        val _tmpOrderId: Long? =
            if (_cursor.isNull(_cursorIndexOfOrderId)) null else _cursor.getLong(_cursorIndexOfOrderId)
        val _tmpRecordId: Long? =
            if (_cursor.isNull(_cursorIndexOfRecordId)) null else _cursor.getLong(_cursorIndexOfRecordId)
        val _tmpOwnerSn = _cursor.getString(_cursorIndexOfOwnerSn)
        val _tmpTransport = _cursor.getString(_cursorIndexOfTransport)
        val _tmpState = _cursor.getString(_cursorIndexOfState)
        val _tmpBoundaryId = _cursor.getString(_cursorIndexOfBoundaryId)
        val _tmpBoundaryType = _cursor.getString(_cursorIndexOfBoundaryType)
        val _tmpRequestPayload = _cursor.getString(_cursorIndexOfRequestPayload)
        val _tmpRequestDigest = _cursor.getString(_cursorIndexOfRequestDigest)
        val _tmpAttemptCount: Int = _cursor.getInt(_cursorIndexOfAttemptCount)
        val _tmpNextAttemptAtMillis: Long = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis)
        val _tmpLeaseToken = _cursor.getString(_cursorIndexOfLeaseToken)
        val _tmpLeaseUntilMillis: Long = _cursor.getLong(_cursorIndexOfLeaseUntilMillis)
        val _tmpLastError = _cursor.getString(_cursorIndexOfLastError)
        val _tmpCreatedAtMillis: Long = _cursor.getLong(_cursorIndexOfCreatedAtMillis)
        val _tmpUpdatedAtMillis: Long = _cursor.getLong(_cursorIndexOfUpdatedAtMillis)
        val _tmpAcknowledgedAtMillis: Long? =
            if (_cursor.isNull(_cursorIndexOfAcknowledgedAtMillis)) null
            else _cursor.getLong(_cursorIndexOfAcknowledgedAtMillis)
        _result =
            OrderProcessUploadTaskEntity(_tmpShopId,_tmpProcessId,_tmpOrderId,_tmpRecordId,_tmpOwnerSn,_tmpTransport,_tmpState,_tmpBoundaryId,_tmpBoundaryType,_tmpRequestPayload,_tmpRequestDigest,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpLeaseToken,_tmpLeaseUntilMillis,_tmpLastError,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpAcknowledgedAtMillis)
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Rows come back sorted by process_id. Null entries are bound as NULL, and NULL never matches an
   * IN list, so the result can be shorter than the input. canDiscardLocalOrders compares these
   * sizes.
   */
  public override fun getTasksForProcesses(shopId: Long, processIds: List<Long?>): ArrayList<OrderProcessUploadTaskEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM order_process_upload_task WHERE dept_id = ? AND process_id IN (")
    val _inputSize: Int = processIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY process_id")
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize + 1)
    _statement.bindLong(1, shopId)
    var _argIndex: Int = 2
    for (_item in processIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex)
      } else {
        _statement.bindLong(_argIndex, _item)
      }
      _argIndex++
    }
    val database: RoomDatabase = __db
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = database.query(_statement, null)
    try {
      val _cursorIndexOfShopId: Int = getColumnIndexOrThrow(_cursor, "dept_id")
      val _cursorIndexOfProcessId: Int = getColumnIndexOrThrow(_cursor, "process_id")
      val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "order_id")
      val _cursorIndexOfRecordId: Int = getColumnIndexOrThrow(_cursor, "record_id")
      val _cursorIndexOfOwnerSn: Int = getColumnIndexOrThrow(_cursor, "owner_sn")
      val _cursorIndexOfTransport: Int = getColumnIndexOrThrow(_cursor, "transport")
      val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
      val _cursorIndexOfBoundaryId: Int = getColumnIndexOrThrow(_cursor, "boundary_id")
      val _cursorIndexOfBoundaryType: Int = getColumnIndexOrThrow(_cursor, "boundary_type")
      val _cursorIndexOfRequestPayload: Int = getColumnIndexOrThrow(_cursor, "request_payload")
      val _cursorIndexOfRequestDigest: Int = getColumnIndexOrThrow(_cursor, "request_digest")
      val _cursorIndexOfAttemptCount: Int = getColumnIndexOrThrow(_cursor, "attempt_count")
      val _cursorIndexOfNextAttemptAtMillis: Int = getColumnIndexOrThrow(_cursor, "next_attempt_at_millis")
      val _cursorIndexOfLeaseToken: Int = getColumnIndexOrThrow(_cursor, "lease_token")
      val _cursorIndexOfLeaseUntilMillis: Int = getColumnIndexOrThrow(_cursor, "lease_until_millis")
      val _cursorIndexOfLastError: Int = getColumnIndexOrThrow(_cursor, "last_error")
      val _cursorIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_cursor, "created_at_millis")
      val _cursorIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_cursor, "updated_at_millis")
      val _cursorIndexOfAcknowledgedAtMillis: Int = getColumnIndexOrThrow(_cursor, "acknowledged_at_millis")
      val _result: ArrayList<OrderProcessUploadTaskEntity> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        val _tmpShopId: Long = _cursor.getLong(_cursorIndexOfShopId)
        val _tmpProcessId: Long = _cursor.getLong(_cursorIndexOfProcessId)
        val _tmpOrderId: Long? =
            if (_cursor.isNull(_cursorIndexOfOrderId)) null else _cursor.getLong(_cursorIndexOfOrderId)
        val _tmpRecordId: Long? =
            if (_cursor.isNull(_cursorIndexOfRecordId)) null else _cursor.getLong(_cursorIndexOfRecordId)
        val _tmpOwnerSn = _cursor.getString(_cursorIndexOfOwnerSn)
        val _tmpTransport = _cursor.getString(_cursorIndexOfTransport)
        val _tmpState = _cursor.getString(_cursorIndexOfState)
        val _tmpBoundaryId = _cursor.getString(_cursorIndexOfBoundaryId)
        val _tmpBoundaryType = _cursor.getString(_cursorIndexOfBoundaryType)
        val _tmpRequestPayload = _cursor.getString(_cursorIndexOfRequestPayload)
        val _tmpRequestDigest = _cursor.getString(_cursorIndexOfRequestDigest)
        val _tmpAttemptCount: Int = _cursor.getInt(_cursorIndexOfAttemptCount)
        val _tmpNextAttemptAtMillis: Long = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis)
        val _tmpLeaseToken = _cursor.getString(_cursorIndexOfLeaseToken)
        val _tmpLeaseUntilMillis: Long = _cursor.getLong(_cursorIndexOfLeaseUntilMillis)
        val _tmpLastError = _cursor.getString(_cursorIndexOfLastError)
        val _tmpCreatedAtMillis: Long = _cursor.getLong(_cursorIndexOfCreatedAtMillis)
        val _tmpUpdatedAtMillis: Long = _cursor.getLong(_cursorIndexOfUpdatedAtMillis)
        val _tmpAcknowledgedAtMillis: Long? =
            if (_cursor.isNull(_cursorIndexOfAcknowledgedAtMillis)) null
            else _cursor.getLong(_cursorIndexOfAcknowledgedAtMillis)
        _result.add(
            OrderProcessUploadTaskEntity(_tmpShopId,_tmpProcessId,_tmpOrderId,_tmpRecordId,_tmpOwnerSn,_tmpTransport,_tmpState,_tmpBoundaryId,_tmpBoundaryType,_tmpRequestPayload,_tmpRequestDigest,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpLeaseToken,_tmpLeaseUntilMillis,_tmpLastError,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpAcknowledgedAtMillis))
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Looks up key-value rows by key alone, with no shop filter. Because of that, the binding starts
   * at slot 1 and the argument count equals the key count.
   */
  public override fun getVoidRecordRows(keys: List<String>): ArrayList<CoreKeyValueEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The column name is backquoted because KEY is an SQL keyword.
    _stringBuilder.append("SELECT * FROM core_key_value WHERE `key` IN (")
    val _inputSize: Int = keys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize)
    var _argIndex: Int = 1
    for (_item in keys) {
      if (_item == null) {
        _statement.bindNull(_argIndex)
      } else {
        _statement.bindString(_argIndex, _item)
      }
      _argIndex++
    }
    val database: RoomDatabase = __db
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = database.query(_statement, null)
    try {
      val _cursorIndexOfKey: Int = getColumnIndexOrThrow(_cursor, "key")
      val _cursorIndexOfValue: Int = getColumnIndexOrThrow(_cursor, "value")
      val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updated_at")
      val _result: ArrayList<CoreKeyValueEntity> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        val _tmpKey = _cursor.getString(_cursorIndexOfKey)
        val _tmpValue = _cursor.getString(_cursorIndexOfValue)
        val _tmpUpdatedAt: Long = _cursor.getLong(_cursorIndexOfUpdatedAt)
        _result.add(CoreKeyValueEntity(_tmpKey,_tmpValue,_tmpUpdatedAt))
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Inserts one boundary inside its own transaction, which nests when the caller holds one. It
   * returns the row id from the adapter.
   */
  public override fun insertBoundaryRow(entity: OrderProcessUploadBoundaryEntity): Long {
    val database: RoomDatabase = __db
    database.assertNotSuspendingTransaction()
    database.beginTransaction()
    try {
      val _result: Long = __insertionAdapterOfOrderProcessUploadBoundaryEntity.insertAndReturnId(entity)
      database.setTransactionSuccessful()
      return _result
    } finally {
      database.endTransaction()
    }
  }

  /**
   * Inserts one task inside its own transaction. insertUploadTask reports success only when this
   * returns something other than -1.
   */
  public override fun insertTaskRow(entity: OrderProcessUploadTaskEntity): Long {
    val database: RoomDatabase = __db
    database.assertNotSuspendingTransaction()
    database.beginTransaction()
    try {
      val _result: Long = __insertionAdapterOfOrderProcessUploadTaskEntity.insertAndReturnId(entity)
      database.setTransactionSuccessful()
      return _result
    } finally {
      database.endTransaction()
    }
  }

  /**
   * Runs the parent class's merge inside one transaction. If any step throws,
   * setTransactionSuccessful is skipped and endTransaction rolls back all four lists together.
   */
  public override fun mergeImportedPersistence(
    shopId: Long,
    links: List<OrderProcessOrderLinkEntity>,
    boundaries: List<OrderProcessUploadBoundaryEntity>,
    tasks: List<OrderProcessUploadTaskEntity>,
    acknowledgements: List<OrderBackendAcknowledgementEntity>,
  ) {
    val database: RoomDatabase = __db
    database.beginTransaction()
    try {
      super.mergeImportedPersistence(shopId, links, boundaries, tasks, acknowledgements)
      database.setTransactionSuccessful()
    } finally {
      database.endTransaction()
    }
  }

  /**
   * Wraps applyBackendConfirmation in an outer transaction. The order count, the void record read
   * and whichever write follows then commit or roll back as one unit, and the inner transactions
   * nest into it.
   */
  public override fun recordBackendConfirmation(entity: OrderBackendAcknowledgementEntity) {
    val database: RoomDatabase = __db
    database.beginTransaction()
    try {
      applyBackendConfirmation(this, entity)
      database.setTransactionSuccessful()
    } finally {
      database.endTransaction()
    }
  }

  /**
   * Applies the update adapter to the entity inside a transaction. Rows are matched by whatever
   * key that adapter uses.
   */
  public override fun updateImportedTaskRow(entity: OrderProcessUploadTaskEntity) {
    val database: RoomDatabase = __db
    database.assertNotSuspendingTransaction()
    database.beginTransaction()
    try {
      __updateAdapterOfOrderProcessUploadTaskEntity.handle(entity)
      database.setTransactionSuccessful()
    } finally {
      database.endTransaction()
    }
  }

  /**
   * The statement is acquired and bound before the transaction starts. The outer finally returns
   * it even if beginTransaction throws. The affected row count is discarded, so the caller cannot
   * tell whether a boundary changed.
   */
  public override fun confirmBoundaryRow(deptId: Long, boundaryId: String) {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfConfirmBoundaryRow.acquire()
    _stmt.bindLong(1, deptId)
    _stmt.bindString(2, boundaryId)
    try {
      __db.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    } finally {
      __preparedStmtOfConfirmBoundaryRow.release(_stmt)
    }
  }

  /**
   * nowMillis fills both of the first two slots. A null boundaryId is bound as NULL.
   */
  public override fun releaseBoundaryTasksRow(deptId: Long, boundaryId: String?, nowMillis: Long) {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfReleaseBoundaryTasksRow.acquire()
    _stmt.bindLong(1, nowMillis)
    _stmt.bindLong(2, nowMillis)
    _stmt.bindLong(3, deptId)
    if (boundaryId == null) {
      _stmt.bindNull(4)
    } else {
      _stmt.bindString(4, boundaryId)
    }
    try {
      __db.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    } finally {
      __preparedStmtOfReleaseBoundaryTasksRow.release(_stmt)
    }
  }

  /**
   * Inserts a single link with no checks, unlike insertProcessOrderLinks, and returns the
   * adapter's id.
   */
  public override fun insertLinkRow(link: OrderProcessOrderLinkEntity): Long {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      val _result: Long = __insertionAdapterOfOrderProcessOrderLinkEntity.insertAndReturnId(link)
      __db.setTransactionSuccessful()
      return _result
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * The id list is non-nullable, so each id is bound with bindLong and there is no null branch.
   */
  public override fun getBackendAcknowledgementRows(deptId: Long, orderIds: List<Long>): List<OrderBackendAcknowledgementEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM order_backend_acknowledgement WHERE dept_id = ? AND order_id IN (")
    val _inputSize: Int = orderIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize + 1)
    _statement.bindLong(1, deptId)
    var _argIndex: Int = 2
    for (_item in orderIds) {
      _statement.bindLong(_argIndex, _item)
      _argIndex++
    }
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = __db.query(_statement, null)
    try {
      val _cursorIndexOfDeptId: Int = getColumnIndexOrThrow(_cursor, "dept_id")
      val _cursorIndexOfOrderId: Int = getColumnIndexOrThrow(_cursor, "order_id")
      val _cursorIndexOfRevision: Int = getColumnIndexOrThrow(_cursor, "revision")
      val _cursorIndexOfConfirmedAtMillis: Int = getColumnIndexOrThrow(_cursor, "confirmed_at_millis")
      val _result: ArrayList<OrderBackendAcknowledgementEntity> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        _result.add(
          OrderBackendAcknowledgementEntity(
            _cursor.getLong(_cursorIndexOfDeptId),
            _cursor.getLong(_cursorIndexOfOrderId),
            _cursor.getLong(_cursorIndexOfRevision),
            _cursor.getLong(_cursorIndexOfConfirmedAtMillis),
          ),
        )
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Loads desk records of the shop by id. This table uses camelCase column names plus the
   * snake_case is_deleted and deleted_at.
   */
  public override fun getClosableDeskRecordRows(deptId: Long, recordIds: List<Long>): List<DeskRecordEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM desk_record WHERE deptId = ? AND id IN (")
    val _inputSize: Int = recordIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize + 1)
    _statement.bindLong(1, deptId)
    var _argIndex: Int = 2
    for (_item in recordIds) {
      _statement.bindLong(_argIndex, _item)
      _argIndex++
    }
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = __db.query(_statement, null)
    try {
      val _id: Int = getColumnIndexOrThrow(_cursor, "id")
      val _deskId: Int = getColumnIndexOrThrow(_cursor, "deskId")
      val _dinerNumber: Int = getColumnIndexOrThrow(_cursor, "dinerNumber")
      val _orderId: Int = getColumnIndexOrThrow(_cursor, "orderId")
      val _memberId: Int = getColumnIndexOrThrow(_cursor, "memberId")
      val _memberText: Int = getColumnIndexOrThrow(_cursor, "memberText")
      val _serviceStaffText: Int = getColumnIndexOrThrow(_cursor, "serviceStaffText")
      val _openDeskRemarkText: Int = getColumnIndexOrThrow(_cursor, "openDeskRemarkText")
      val _closeTime: Int = getColumnIndexOrThrow(_cursor, "closeTime")
      val _status: Int = getColumnIndexOrThrow(_cursor, "status")
      val _deptId: Int = getColumnIndexOrThrow(_cursor, "deptId")
      val _orderFlowStatus: Int = getColumnIndexOrThrow(_cursor, "orderFlowStatus")
      val _deskFlowStatus: Int = getColumnIndexOrThrow(_cursor, "deskFlowStatus")
      val _orderType: Int = getColumnIndexOrThrow(_cursor, "orderType")
      val _createBy: Int = getColumnIndexOrThrow(_cursor, "createBy")
      val _createTime: Int = getColumnIndexOrThrow(_cursor, "createTime")
      val _updateBy: Int = getColumnIndexOrThrow(_cursor, "updateBy")
      val _updateTime: Int = getColumnIndexOrThrow(_cursor, "updateTime")
      val _isDeleted: Int = getColumnIndexOrThrow(_cursor, "is_deleted")
      val _deletedAt: Int = getColumnIndexOrThrow(_cursor, "deleted_at")
      val _result: ArrayList<DeskRecordEntity> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        // Every column is read through isNull. The integer status becomes a nullable Boolean
        // (nonzero is true), a NULL is_deleted reads as false, and a NULL deleted_at reads as 0.
        _result.add(
          DeskRecordEntity(
            id = if (_cursor.isNull(_id)) null else _cursor.getLong(_id),
            deskId = if (_cursor.isNull(_deskId)) null else _cursor.getLong(_deskId),
            dinerNumber = if (_cursor.isNull(_dinerNumber)) null else _cursor.getInt(_dinerNumber),
            orderId = if (_cursor.isNull(_orderId)) null else _cursor.getLong(_orderId),
            memberId = if (_cursor.isNull(_memberId)) null else _cursor.getLong(_memberId),
            memberText = if (_cursor.isNull(_memberText)) null else _cursor.getString(_memberText),
            serviceStaffText = if (_cursor.isNull(_serviceStaffText)) null else _cursor.getString(_serviceStaffText),
            openDeskRemarkText = if (_cursor.isNull(_openDeskRemarkText)) null else _cursor.getString(_openDeskRemarkText),
            closeTime = if (_cursor.isNull(_closeTime)) null else _cursor.getString(_closeTime),
            status = if (_cursor.isNull(_status)) null else _cursor.getInt(_status) != 0,
            deptId = if (_cursor.isNull(_deptId)) null else _cursor.getLong(_deptId),
            orderFlowStatus = if (_cursor.isNull(_orderFlowStatus)) null else _cursor.getString(_orderFlowStatus),
            deskFlowStatus = if (_cursor.isNull(_deskFlowStatus)) null else _cursor.getString(_deskFlowStatus),
            orderType = if (_cursor.isNull(_orderType)) null else _cursor.getString(_orderType),
            createBy = if (_cursor.isNull(_createBy)) null else _cursor.getString(_createBy),
            createTime = if (_cursor.isNull(_createTime)) null else _cursor.getString(_createTime),
            updateBy = if (_cursor.isNull(_updateBy)) null else _cursor.getString(_updateBy),
            updateTime = if (_cursor.isNull(_updateTime)) null else _cursor.getString(_updateTime),
            isDeleted = !_cursor.isNull(_isDeleted) && _cursor.getInt(_isDeleted) != 0,
            deletedAt = if (_cursor.isNull(_deletedAt)) 0L else _cursor.getLong(_deletedAt),
          ),
        )
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Delegates to the companion. No transaction is opened here, so each inserted link commits on
   * its own unless the caller holds a transaction.
   */
  public override fun insertLinks(links: List<OrderProcessOrderLinkEntity>) {
    insertProcessOrderLinks(this, links)
  }

  /**
   * Delegates to the companion. It returns true only when a new task row is stored.
   */
  public override fun insertUploadTask(entity: OrderProcessUploadTaskEntity): Boolean =
      Companion.insertUploadTask(this, entity)

  /**
   * Delegates to the companion. It returns false and deletes nothing when canDiscardLocalOrders
   * refuses.
   */
  public override fun clearUnpublishedFlowForShop(shopId: Long, orderIds: List<Long>): Boolean =
      Companion.clearUnpublishedFlowForShop(this, shopId, orderIds)

  /**
   * Delegates to the companion, which throws on any inconsistency between the boundary, its tasks
   * and the stored rows.
   */
  public override fun freezeBoundary(entity: OrderProcessUploadBoundaryEntity, tasks: List<OrderProcessUploadTaskEntity>) {
    Companion.freezeBoundary(this, entity, tasks)
  }

  /**
   * These functions are static and take the DAO as impl, so they can use its private-looking
   * adapters and statements as well as its overridable queries.
   */
  public companion object {
    /**
     * Validates links against the current shop and the stored processes and orders, then inserts
     * those not already stored. Order ids kept as void records skip both the checks and the
     * insert. It throws IllegalArgumentException on bad input and IllegalStateException when a
     * referenced process or order is missing.
     */
    @JvmStatic
    public fun insertProcessOrderLinks(impl: OrderProcessPersistenceDao_Impl, links: List<OrderProcessOrderLinkEntity>) {
      val database: RoomDatabase = impl.__db
      // An empty list returns before the current shop is looked up, so it never throws.
      if (links.isEmpty()) {
        return
      }
      val currentShopId: Long = ShopDataScope.requireCurrentShopId()
      // Every link must carry the current shop id. One foreign link fails the whole call before
      // any query runs.
      require(links.all { it.deptId == currentShopId })
      // Links of orders kept as void records skip the existence checks below
      val voidOrderIds = impl.loadVoidBundles(currentShopId, links.map { it.orderId }.distinct()).keys
      // Ids are chunked by 300 so that each IN query binds at most 301 parameters. For example,
      // 650 distinct process ids make three queries of 300, 300 and 50.
      val existingLinks: Set<OrderProcessOrderLinkEntity> = links.map { it.processId }.distinct().chunked(300)
          .flatMap { impl.getLinksForProcesses(currentShopId, it) }.toSet()
      val existingProcessIds: Set<Long?> = links.map { it.processId }.distinct().chunked(300)
          .flatMap { impl.getProcessParentIds(currentShopId, it) }.toSet()
      // Order existence is read inline from order_info with the same shop plus chunked-IN pattern.
      // The three lookups are merged into sets before the loop, so each link is checked in memory.
      val existingOrderIds: Set<Long?> = links.map { it.orderId }.distinct().chunked(300).flatMap { chunk ->
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("SELECT id FROM order_info WHERE dept_id = ? AND id IN (")
        val _inputSize: Int = chunk.size
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize + 1)
        _statement.bindLong(1, currentShopId)
        var _argIndex: Int = 2
        for (_item in chunk) {
          _statement.bindLong(_argIndex, _item)
          _argIndex++
        }
        database.assertNotSuspendingTransaction()
        val _cursor: Cursor = database.query(_statement, null)
        try {
          val _result: ArrayList<Long?> = ArrayList(_cursor.count)
          while (_cursor.moveToNext()) {
            _result.add(if (_cursor.isNull(0)) null else _cursor.getLong(0))
          }
          _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }.toSet()
      for (entity in links) {
        val deptId: Long = entity.deptId
        val processId: Long = entity.processId
        val orderId: Long = entity.orderId
        // Each link is checked against the shop scope again, even after the all-links check above.
        ShopDataScope.requireUnchanged(deptId)
        // Both ids must be positive and the relation type nonblank. Any failure throws
        // IllegalArgumentException for this link.
        require(processId > 0L && orderId > 0L && !entity.relationType.isBlank())
        if (!voidOrderIds.contains(orderId)) {
          // Both the process and the order must exist in this shop, otherwise check throws
          // IllegalStateException with the given message.
          check(existingProcessIds.contains(processId) && existingOrderIds.contains(orderId)) {
            "\u6d41\u7a0b\u5c55\u793a\u5173\u8054\u7684\u8ba2\u5355\u6216\u4e8b\u4ef6\u4e0d\u5b58\u5728\uff0c\u6216\u4e0d\u5c5e\u4e8e\u5f53\u524d\u5e97\u94fa"
          }
          // Equality with a stored link is decided by the entity's equals. The set was read before
          // this loop, so a link repeated in the input is offered to the adapter again, and the
          // adapter's returned id is ignored.
          if (!existingLinks.contains(entity)) {
            database.assertNotSuspendingTransaction()
            // Each insert gets its own transaction, which nests when the caller already holds one.
            database.beginTransaction()
            try {
              impl.__insertionAdapterOfOrderProcessOrderLinkEntity.insertAndReturnId(entity)
              database.setTransactionSuccessful()
            } finally {
              database.endTransaction()
            }
          }
        }
      }
    }

    /**
     * Stores a new local upload task, or accepts a repeat of an existing one. It returns true only
     * when a row is inserted. It returns false when a matching task already exists or the adapter
     * returns -1. Any mismatch throws.
     */
    @JvmStatic
    public fun insertUploadTask(impl: OrderProcessPersistenceDao_Impl, entity: OrderProcessUploadTaskEntity): Boolean {
      val requestDigest = entity.requestDigest
      val requestPayload = entity.requestPayload
      val state = entity.state
      val transport = entity.transport
      val deptId: Long = entity.deptId
      // The shop scope check runs before any field validation.
      ShopDataScope.requireUnchanged(deptId)
      val processId: Long = entity.processId
      require(processId > 0L)
      // Only tasks with transport PROCESS and state LOCAL or NEEDS_REVIEW are accepted. A
      // NEEDS_REVIEW task may have a blank owner, while a LOCAL task may not.
      require(transport == "PROCESS")
      require(setOf("LOCAL", "NEEDS_REVIEW").contains(state))
      if (state != "NEEDS_REVIEW") {
        require(!entity.ownerSn.isNullOrBlank())
      }
      // A new task must be unfrozen and fresh: no boundary, zero attempts, no lease and no
      // acknowledgement.
      require(entity.boundaryId == null && entity.boundaryType == null)
      require(entity.attemptCount == 0 && entity.leaseToken == null && entity.acknowledgedAtMillis == null)
      // Payload and digest come as a pair. For example, a payload with a null digest fails.
      require((requestPayload == null) == (requestDigest == null))
      // The process row must exist in the same shop. The COUNT query returns 0 when it does not,
      // and the check below then throws.
      val _statement: RoomSQLiteQuery =
          RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM order_process WHERE id = ? AND dept_id = ?", 2)
      _statement.bindLong(1, processId)
      _statement.bindLong(2, deptId)
      val database: RoomDatabase = impl.__db
      database.assertNotSuspendingTransaction()
      val _cursor: Cursor = database.query(_statement, null)
      val processCount: Int = try {
        if (_cursor.moveToFirst()) _cursor.getInt(0) else 0
      } finally {
        _cursor.close()
        _statement.release()
      }
      check(processCount == 1) { "\u6d41\u7a0b\u53d1\u9001\u8d23\u4efb\u7f3a\u5c11\u540c\u5e97\u4e8b\u4ef6" }
      val task: OrderProcessUploadTaskEntity? = impl.getTask(deptId, processId)
      // A stored task must match on order, record and transport. It is never overwritten here.
      if (task != null) {
        check(task.orderId == entity.orderId && task.recordId == entity.recordId && task.transport == transport) {
          "\u91cd\u590d\u6d41\u7a0b\u53d1\u9001\u8d23\u4efb\u7684\u4e1a\u52a1\u5f52\u5c5e\u6216\u63d0\u4ea4\u65b9\u5f0f\u51b2\u7a81"
        }
        // Snapshots are compared only when both digests are present. Stored "d1" against incoming
        // "d2" throws. An incoming null digest, or a stored null digest, skips the comparison and
        // returns false without storing the new snapshot.
        if (requestDigest != null) {
          val storedDigest = task.requestDigest
          check(!(storedDigest != null && (storedDigest != requestDigest || task.requestPayload != requestPayload))) {
            "\u91cd\u590d\u6d41\u7a0b\u53d1\u9001\u8d23\u4efb\u7684\u8bf7\u6c42\u5feb\u7167\u51b2\u7a81"
          }
        }
      } else if (impl.insertTaskRow(entity) != -1L) {
        // This is reached only when no task existed and the insert produced a real row id.
        return true
      }
      return false
    }

    /**
     * Freezes a set of stored tasks under one boundary. It validates the boundary, inserts the
     * boundary row or matches it against the stored one, then attaches each task with the freeze
     * statement. Every task must already exist through insertUploadTask. A rerun with identical
     * data passes, because tasks already bound to this boundary with the same snapshot are
     * accepted.
     */
    @JvmStatic
    public fun freezeBoundary(
      impl: OrderProcessPersistenceDao_Impl,
      entity: OrderProcessUploadBoundaryEntity,
      tasks: List<OrderProcessUploadTaskEntity>,
    ) {
      val ownerSn = entity.ownerSn
      val boundaryType = entity.boundaryType
      val deptId: Long = entity.deptId
      // The shop scope check comes first, before any parsing.
      ShopDataScope.requireUnchanged(deptId)
      val boundaryId = entity.boundaryId
      // The boundary id, business receipt and owner must all be nonblank.
      require(!(boundaryId.isBlank() || entity.businessReceipt.isBlank() || ownerSn.isBlank()))
      require(setOf("SETTLE", "CANCEL_ORDER", "RETURN_ORDER", "DESK_CLOSED").contains(boundaryType))
      // Incoming boundaries must have dependencies unconfirmed. Confirmation is a separate later
      // step, through confirmBoundaryRow.
      require(!entity.dependenciesConfirmed) {
        "\u5fc5\u987b\u6838\u5bf9\u540e\u53f0\u786e\u5207\u8bf7\u6c42\u7248\u672c\u540e\u5355\u72ec\u786e\u8ba4\u8fb9\u754c\u4f9d\u8d56"
      }
      // Process ids come from the boundary's JSON array, with each element converted through its
      // string form. For example, [3,7] gives 3 and 7. A non-numeric element throws
      // NumberFormatException.
      val processIdArray: JSONArray = JSON.parseArray(entity.processIdsJson)
      val processIds: List<Long> = processIdArray.map { it.toString().toLong() }
      require(processIds.isNotEmpty() && processIds.all { it > 0L } && processIds.distinct().size == processIds.size)
      // The tasks must cover exactly the listed processes, once each. For ids [3,7], tasks for 3,
      // 3 and 7 give an equal id set but three tasks against two ids, so the call fails.
      require(tasks.map { it.processId }.toSet() == processIds.toSet() && tasks.size == processIds.size)
      // The required order revisions JSON is parsed against the boundary type. Its result is not
      // used here.
      Toaster.parseOrderProcessBoundaryDependencies(entity.requiredOrderRevisionsJson, boundaryType)
      if (boundaryType == "DESK_CLOSED") {
        // Only DESK_CLOSED boundaries get the extra desk task check.
        impl.requireClosedDeskTasks(deptId, tasks)
      }
      // An existing boundary must match the incoming one. Otherwise the boundary row is inserted
      // before any task is frozen.
      val boundary: OrderProcessUploadBoundaryEntity? = impl.getBoundary(deptId, boundaryId)
      if (boundary != null) {
        requireSameOrderProcessBoundary(boundary, entity)
      } else {
        impl.insertBoundaryRow(entity)
      }
      for (task in tasks) {
        val processId: Long = task.processId
        // Each task must belong to the boundary's shop and owner and carry a nonblank payload and
        // digest. A missing one throws IllegalArgumentException.
        require(task.deptId == deptId && task.ownerSn == ownerSn)
        val requestPayload: String = requireNotNull(task.requestPayload)
        require(!requestPayload.isBlank())
        val requestDigest: String = requireNotNull(task.requestDigest)
        require(!requestDigest.isBlank())
        // The stored task must exist. Its order, record and transport must equal the incoming
        // task's.
        val stored: OrderProcessUploadTaskEntity = requireNotNull(impl.getTask(deptId, processId)) {
          "\u8fb9\u754c\u7f3a\u5c11\u5df2\u843d\u5e93\u7684\u672c\u5730\u53d1\u9001\u8d23\u4efb"
        }
        val storedPayload = stored.requestPayload
        val storedDigest = stored.requestDigest
        check(stored.orderId == task.orderId && stored.recordId == task.recordId && stored.transport == task.transport) {
          "\u8fb9\u754c\u6539\u53d8\u6d41\u7a0b\u771f\u5b9e\u5f52\u5c5e\u6216\u63d0\u4ea4\u65b9\u5f0f"
        }
        val storedBoundaryId = stored.boundaryId
        // A task already frozen must belong to this boundary with an identical snapshot. That case
        // is accepted without any write.
        if (storedBoundaryId != null) {
          check(storedBoundaryId == boundaryId && storedDigest == requestDigest && storedPayload == requestPayload) {
            "\u6d41\u7a0b\u5df2\u5c5e\u4e8e\u5176\u5b83\u8fb9\u754c\u6216\u8bf7\u6c42\u5feb\u7167\u53d1\u751f\u53d8\u5316"
          }
        } else {
          // An unfrozen task may carry a stored snapshot only if it equals the incoming one. Then
          // the freeze statement runs.
          check(!(storedDigest != null && (storedDigest != requestDigest || storedPayload != requestPayload))) {
            "\u6d41\u7a0b\u751f\u6210\u540e\u7684\u8bf7\u6c42\u5feb\u7167\u4e0d\u80fd\u53d8\u5316"
          }
          // The frozen task's created time is taken from the boundary entity, not from the task.
          val createdAtMillis: Long = entity.createdAtMillis
          val database: RoomDatabase = impl.__db
          database.assertNotSuspendingTransaction()
          val statement: SharedSQLiteStatement = impl.__preparedStmtOfFreezeTaskRow
          val _stmt: SupportSQLiteStatement = statement.acquire()
          // Parameters are bound in the order the freeze statement expects: boundary, type,
          // payload, digest, time, shop, process, owner.
          _stmt.bindString(1, boundaryId)
          if (boundaryType == null) {
            _stmt.bindNull(2)
          } else {
            _stmt.bindString(2, boundaryType)
          }
          _stmt.bindString(3, requestPayload)
          _stmt.bindString(4, requestDigest)
          _stmt.bindLong(5, createdAtMillis)
          _stmt.bindLong(6, deptId)
          _stmt.bindLong(7, processId)
          _stmt.bindString(8, ownerSn)
          database.beginTransaction()
          val updatedRows: Int = try {
            val _rows: Int = _stmt.executeUpdateDelete()
            database.setTransactionSuccessful()
            _rows
          } finally {
            database.endTransaction()
            // The statement is released inside the same finally that ends the transaction, so it
            // returns even when the update throws.
            statement.release(_stmt)
          }
          // Exactly one row must change. Zero means the freeze statement's conditions did not
          // match this task, and check throws with the given message.
          check(updatedRows == 1) {
            "\u6d41\u7a0b\u4e0d\u5904\u4e8e\u53ef\u51bb\u7ed3\u7684\u672c\u5730\u72b6\u6001\uff0c\u4e0d\u80fd\u9690\u5f0f\u653e\u884c\u5f85\u6838\u5bf9\u4e8b\u4ef6"
          }
        }
      }
    }

    /**
     * Records the backend's confirmation of an order revision. For a live order it inserts or
     * advances the acknowledgement row. With no live order it marks the order's void record as
     * reported. With neither, it throws.
     */
    @JvmStatic
    public fun applyBackendConfirmation(impl: OrderProcessPersistenceDao_Impl, confirmation: OrderBackendAcknowledgementEntity) {
      val confirmedAtMillis: Long = confirmation.confirmedAtMillis
      val revision: Long = confirmation.revision
      val deptId: Long = confirmation.deptId
      ShopDataScope.requireUnchanged(deptId)
      val orderId: Long = confirmation.orderId
      // Order ids must be positive, and a revision of 0 is allowed.
      require(orderId > 0L && revision >= 0L)
      val database: RoomDatabase = impl.__db
      // Only orders with is_deleted = 0 in this shop count as live.
      val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(
          "SELECT COUNT(*) FROM order_info WHERE is_deleted = 0 AND id = ? AND dept_id = ?", 2)
      _statement.bindLong(1, orderId)
      _statement.bindLong(2, deptId)
      database.assertNotSuspendingTransaction()
      val _cursor: Cursor = database.query(_statement, null)
      val orderCount: Int = try {
        if (_cursor.moveToFirst()) _cursor.getInt(0) else 0
      } finally {
        _cursor.close()
        _statement.release()
      }
      if (orderCount == 0) {
        // Without a live order row the confirmation is stored on the order's void record
        val row: CoreKeyValueEntity? =
            impl.getVoidRecordRows(listOf(WindowCompat.`key$1`(deptId, orderId))).singleOrNull()
        // The record is decoded only when exactly one row exists for the key, since singleOrNull
        // gives null for zero rows or several.
        val bundle: OrderSyncBundle? = if (row != null) WindowCompat.decode(deptId, row) else null
        // A null stored revision counts as 0. For example, a stored revision of 4 with a
        // confirmation for 5 falls through to the error below, while a confirmation for 4 or 3
        // enters this branch.
        if (bundle != null && (bundle.order.revision ?: 0) >= revision) {
          requireNotNull(row)
          val key = row.key
          // raw holds what the log line will show: first the row and the confirmation, then the
          // rewritten text, or null when nothing changes.
          var raw: Any? = mapOf("row" to row, "confirmation" to confirmation)
          val updatedValue: String? = try {
            // The key is rebuilt from shop and order, and must equal the stored row's key.
            require(key == WindowCompat.`key$1`(deptId, orderId))
            val json: JSONObject = JSON.parseObject(row.value)!!
            val order: OrderInfoEntity = WindowCompat.order(deptId, row, json)
            // The record is rewritten only for an exact revision match with a positive confirmed
            // time. For example, stored 4 with a confirmation for 4 at a time above 0 updates the
            // record, while a confirmation for 3 returns without any write.
            if ((order.revision ?: 0).toLong() == revision && confirmedAtMillis > 0L) {
              json.put("order", order.copy(reported = true))
              json.put("confirmedAtMillis", confirmedAtMillis)
              val text: String = json.toJSONString()
              raw = text
              text
            } else {
              raw = null
              null
            }
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            CoreLogger.e("OrderSyncFact",
                "\u9644\u5c5e\u4e8b\u5b9e\u8bfb\u53d6\u5931\u8d25 shopId=" + deptId + " raw=" + JSON.toJSONString(raw), e)
            throw e
          }
          if (updatedValue == null) {
            return
          }
          // The record's update time is the local clock, not the confirmation time.
          val now: Long = System.currentTimeMillis()
          database.assertNotSuspendingTransaction()
          val statement: SharedSQLiteStatement = impl.__preparedStmtOfUpdateVoidRecordValue
          val _stmt: SupportSQLiteStatement = statement.acquire()
          _stmt.bindString(1, updatedValue)
          _stmt.bindLong(2, now)
          if (key == null) {
            _stmt.bindNull(3)
          } else {
            _stmt.bindString(3, key)
          }
          database.beginTransaction()
          try {
            _stmt.executeUpdateDelete()
            database.setTransactionSuccessful()
          } finally {
            database.endTransaction()
            statement.release(_stmt)
          }
          return
        }
        // Reached when there is no void record, it fails to decode, or its revision is older than
        // the confirmation.
        error("\u540e\u53f0\u8ba2\u5355\u786e\u8ba4\u7f3a\u5c11\u540c\u5e97\u8ba2\u5355")
      }
      database.assertNotSuspendingTransaction()
      database.beginTransaction()
      // Insertion comes first. A -1 id means no row was inserted, and the code then updates the
      // existing acknowledgement instead.
      val insertedId: Long = try {
        val _id: Long = impl.__insertionAdapterOfOrderBackendAcknowledgementEntity.insertAndReturnId(confirmation)
        database.setTransactionSuccessful()
        _id
      } finally {
        database.endTransaction()
      }
      if (insertedId == -1L) {
        // Row already present: only move it forward to a newer revision
        database.assertNotSuspendingTransaction()
        val statement: SharedSQLiteStatement = impl.__preparedStmtOfAdvanceBackendAcknowledgementRow
        val _stmt: SupportSQLiteStatement = statement.acquire()
        // The revision is bound twice: as the new value and again as the fifth parameter of the
        // advance statement.
        _stmt.bindLong(1, revision)
        _stmt.bindLong(2, confirmedAtMillis)
        _stmt.bindLong(3, deptId)
        _stmt.bindLong(4, orderId)
        _stmt.bindLong(5, revision)
        database.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          database.setTransactionSuccessful()
        } finally {
          database.endTransaction()
          statement.release(_stmt)
        }
      }
    }

    /**
     * Decides whether the held orders can be discarded with their local process flow. It checks
     * the orders with one COUNT query, then checks each related process for links to outside
     * orders and for an unfrozen LOCAL task. An empty id list returns true.
     */
    @JvmStatic
    public fun canDiscardLocalOrders(impl: OrderProcessPersistenceDao_Impl, shopId: Long, orderIds: List<Long>): Boolean {
      ShopDataScope.requireUnchanged(shopId)
      val distinctIds: List<Long> = orderIds.distinct()
      if (distinctIds.isEmpty()) {
        return true
      }
      // The limit of 300 keeps the order query at 2n+6 parameters, so 300 ids bind 606 values.
      require(distinctIds.all { it > 0L } && distinctIds.size <= 300)
      val database: RoomDatabase = impl.__db
      // Each order must be live, unreported, held, unpaid and unacknowledged; its desk record,
      // if any, must have no desk and no other live order outside this set
      val _orderBuilder: StringBuilder = StringBuilder()
      _orderBuilder.append("SELECT COUNT(*) FROM order_info o WHERE o.is_deleted = 0 AND o.dept_id = ? AND o.id IN (")
      val _orderSize: Int = distinctIds.size
      appendPlaceholders(_orderBuilder, _orderSize)
      _orderBuilder.append(") AND (o.desk_record_id IS NULL OR (EXISTS (SELECT 1 FROM desk_record d WHERE d.id = o.desk_record_id AND d.deptId = ")
      _orderBuilder.append("?")
      _orderBuilder.append(" AND d.deskId IS NULL) AND NOT EXISTS (SELECT 1 FROM order_info sibling WHERE sibling.is_deleted = 0 AND sibling.dept_id = ")
      _orderBuilder.append("?")
      _orderBuilder.append(" AND sibling.desk_record_id = o.desk_record_id AND sibling.id NOT IN (")
      val _siblingSize: Int = distinctIds.size
      appendPlaceholders(_orderBuilder, _siblingSize)
      _orderBuilder.append(")))) AND COALESCE(o.reported, 0) = 0 AND EXISTS (SELECT 1 FROM hold_order h WHERE h.is_deleted = 0 AND h.id = o.id AND h.dept_id = ")
      _orderBuilder.append("?")
      _orderBuilder.append(") AND NOT EXISTS (SELECT 1 FROM order_payment p WHERE p.order_id = o.id AND p.dept_id = ")
      _orderBuilder.append("?")
      _orderBuilder.append(") AND NOT EXISTS (SELECT 1 FROM order_backend_acknowledgement a WHERE a.order_id = o.id AND a.dept_id = ")
      _orderBuilder.append("?")
      _orderBuilder.append(")")
      // Placeholders in order: shop, n ids, desk shop, sibling shop, n excluded ids, hold shop,
      // payment shop, acknowledgement shop. For two ids that is 10 arguments.
      val _orderStatement: RoomSQLiteQuery =
          RoomSQLiteQuery.acquire(_orderBuilder.toString(), _siblingSize + _orderSize + 6)
      // The binding sequence mirrors the placeholder order exactly. Reordering the SQL fragments
      // requires reordering these binds too.
      var _argIndex: Int = 1
      _orderStatement.bindLong(_argIndex++, shopId)
      for (_item in distinctIds) {
        _orderStatement.bindLong(_argIndex++, _item)
      }
      _orderStatement.bindLong(_argIndex++, shopId)
      _orderStatement.bindLong(_argIndex++, shopId)
      for (_item in distinctIds) {
        _orderStatement.bindLong(_argIndex++, _item)
      }
      _orderStatement.bindLong(_argIndex++, shopId)
      _orderStatement.bindLong(_argIndex++, shopId)
      _orderStatement.bindLong(_argIndex, shopId)
      database.assertNotSuspendingTransaction()
      val _orderCursor: Cursor = database.query(_orderStatement, null)
      val matchedOrders: Int = try {
        if (_orderCursor.moveToFirst()) _orderCursor.getInt(0) else 0
      } finally {
        _orderCursor.close()
        _orderStatement.release()
      }
      // Every distinct id must qualify. For example, ids 10 and 11 with order 11 already paid
      // count 1 instead of 2, and the call returns false.
      if (matchedOrders != distinctIds.size) {
        return false
      }
      // Here the process list is built for the first time. clearUnpublishedFlowForShop later runs
      // the same query again.
      val processIds: ArrayList<Long?> = selectDiscardableProcessIds(impl, shopId, distinctIds)
      // With no related processes the loop never runs and the result is true.
      for (chunk in processIds.chunked(300)) {
        val _linkBuilder: StringBuilder = StringBuilder()
        _linkBuilder.append("SELECT COUNT(*) FROM order_process_order_link WHERE dept_id = ? AND process_id IN (")
        val _chunkSize: Int = chunk.size
        appendPlaceholders(_linkBuilder, _chunkSize)
        _linkBuilder.append(") AND order_id NOT IN (")
        val _excludedSize: Int = distinctIds.size
        appendPlaceholders(_linkBuilder, _excludedSize)
        // This query has the chunk size, plus one, plus the order count as parameters, at most
        // 601. The closing parenthesis is appended inside the acquire call.
        val _linkStatement: RoomSQLiteQuery =
            RoomSQLiteQuery.acquire(_linkBuilder.append(")").toString(), _chunkSize + 1 + _excludedSize)
        _linkStatement.bindLong(1, shopId)
        _argIndex = 2
        for (_item in chunk) {
          if (_item == null) {
            _linkStatement.bindNull(_argIndex)
          } else {
            _linkStatement.bindLong(_argIndex, _item)
          }
          _argIndex++
        }
        for (_item in distinctIds) {
          _linkStatement.bindLong(_argIndex, _item)
          _argIndex++
        }
        database.assertNotSuspendingTransaction()
        val _linkCursor: Cursor = database.query(_linkStatement, null)
        val foreignLinks: Int = try {
          if (_linkCursor.moveToFirst()) _linkCursor.getInt(0) else 0
        } finally {
          _linkCursor.close()
          _linkStatement.release()
        }
        // A process linked to any order outside the given set blocks the discard.
        if (foreignLinks > 0) {
          return false
        }
        val tasks: ArrayList<OrderProcessUploadTaskEntity> = impl.getTasksForProcesses(shopId, chunk)
        // Each process in the chunk must have a task. A null id or a missing task makes the sizes
        // differ and returns false.
        if (tasks.size != chunk.size) {
          return false
        }
        // Every task must still be LOCAL and unattached to a boundary, meaning never frozen for
        // upload.
        if (!tasks.all { it.state == "LOCAL" && it.boundaryId == null }) {
          return false
        }
      }
      return true
    }

    /** Processes attached to the orders directly or through their desk records. */
    private fun selectDiscardableProcessIds(impl: OrderProcessPersistenceDao_Impl, shopId: Long, distinctIds: List<Long>): ArrayList<Long?> {
      val database: RoomDatabase = impl.__db
      // Selects processes of the shop linked to one of the orders directly, or, with no order id,
      // sharing a desk record with a live given order. It also selects those whose record_id is
      // among the given ids and has no desk_record row in the shop.
      val _processBuilder: StringBuilder = StringBuilder()
      _processBuilder.append("SELECT id FROM order_process p WHERE dept_id = ? AND (order_id IN (")
      val _directSize: Int = distinctIds.size
      appendPlaceholders(_processBuilder, _directSize)
      _processBuilder.append(") OR (order_id IS NULL AND (EXISTS (SELECT 1 FROM order_info o WHERE o.is_deleted = 0 AND o.dept_id = ")
      _processBuilder.append("?")
      _processBuilder.append(" AND o.id IN (")
      val _deskOrderSize: Int = distinctIds.size
      appendPlaceholders(_processBuilder, _deskOrderSize)
      _processBuilder.append(") AND o.desk_record_id = p.record_id) OR (record_id IN (")
      val _recordSize: Int = distinctIds.size
      appendPlaceholders(_processBuilder, _recordSize)
      _processBuilder.append(") AND NOT EXISTS (SELECT 1 FROM desk_record d WHERE d.id = p.record_id AND d.deptId = ")
      _processBuilder.append("?")
      _processBuilder.append(")))))")
      // The parameter count is 3n+3: shop, direct ids, shop, desk order ids, record ids, shop. For
      // two ids that is 9.
      val _processStatement: RoomSQLiteQuery =
          RoomSQLiteQuery.acquire(_processBuilder.toString(), _deskOrderSize + _directSize + 3 + _recordSize)
      // The binds follow that same order, with the three id blocks written one after another
      // between the shop slots.
      var _argIndex: Int = 1
      _processStatement.bindLong(_argIndex++, shopId)
      for (_item in distinctIds) {
        _processStatement.bindLong(_argIndex++, _item)
      }
      _processStatement.bindLong(_argIndex++, shopId)
      for (_item in distinctIds) {
        _processStatement.bindLong(_argIndex++, _item)
      }
      for (_item in distinctIds) {
        _processStatement.bindLong(_argIndex++, _item)
      }
      _processStatement.bindLong(_argIndex, shopId)
      database.assertNotSuspendingTransaction()
      val _processCursor: Cursor = database.query(_processStatement, null)
      return try {
        val _result: ArrayList<Long?> = ArrayList(_processCursor.count)
        while (_processCursor.moveToNext()) {
          _result.add(if (_processCursor.isNull(0)) null else _processCursor.getLong(0))
        }
        _result
      } finally {
        _processCursor.close()
        _processStatement.release()
      }
    }

    /**
     * Deletes the never-published local flow of the given held orders: their processes, order
     * links and upload tasks. Returns false, deleting nothing, unless canDiscardLocalOrders allows it.
     */
    @JvmStatic
    public fun clearUnpublishedFlowForShop(impl: OrderProcessPersistenceDao_Impl, shopId: Long, orderIds: List<Long>): Boolean {
      // Nothing is deleted unless every check passes. That includes the empty case, which returns
      // true.
      if (!canDiscardLocalOrders(impl, shopId, orderIds)) {
        return false
      }
      val distinctIds: List<Long> = orderIds.distinct()
      if (distinctIds.isEmpty()) {
        return true
      }
      // Null process ids are dropped before deletion, since delete binds are non-nullable.
      val processIds: List<Long> = selectDiscardableProcessIds(impl, shopId, distinctIds).filterNotNull()
      for (chunk in processIds.chunked(300)) {
        // Within each chunk, task and link rows keyed by process_id are deleted before the process
        // rows themselves.
        deleteProcessRows(impl, "DELETE FROM order_process_upload_task WHERE dept_id = ? AND process_id IN (", shopId, chunk)
        deleteProcessRows(impl, "DELETE FROM order_process_order_link WHERE dept_id = ? AND process_id IN (", shopId, chunk)
        deleteProcessRows(impl, "DELETE FROM order_process WHERE dept_id = ? AND id IN (", shopId, chunk)
      }
      return true
    }

    /**
     * Appends one placeholder per id to a prefix that must end with "IN (" and have the shop as
     * its first placeholder. For example, three ids give "IN (?,?,?)" with four binds. No
     * transaction is opened here.
     */
    private fun deleteProcessRows(impl: OrderProcessPersistenceDao_Impl, prefix: String, shopId: Long, ids: List<Long>) {
      val _builder: StringBuilder = StringBuilder(prefix)
      appendPlaceholders(_builder, ids.size)
      _builder.append(")")
      val database: RoomDatabase = impl.__db
      database.assertNotSuspendingTransaction()
      // The statement is compiled fresh each call, because its text depends on the id count. It is
      // closed in the finally block rather than returned to a pool.
      val _stmt: SupportSQLiteStatement = database.compileStatement(_builder.toString())
      _stmt.bindLong(1, shopId)
      var _argIndex: Int = 2
      for (_item in ids) {
        _stmt.bindLong(_argIndex++, _item)
      }
      try {
        _stmt.executeUpdateDelete()
      } finally {
        _stmt.close()
      }
    }
  }
}
