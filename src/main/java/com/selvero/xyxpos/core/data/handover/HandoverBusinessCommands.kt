/*
 * Records a shift handover in the local database under one shop-scoped transaction, then publishes
 * the change and clears its pending marker. execute handles a new or repeated command: it runs
 * under a per-staff gate, loads the shift, reuses a stored recovery record or builds a new one,
 * and commits it with commitInCurrentTransaction. That commit writes the handover row, tags
 * orders, payments and recharges with the handover id, marks the shift handed over, and stores the
 * recovery record together with the pending and report-pending keys. resumeConfirmed later pages
 * through those pending keys, commits each stored command again, and calls publishAccepted, which
 * deletes the pending key once every publication succeeds.
 */
package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.sync.CoalescingRecoveryTask
import com.selvero.xyxpos.sync.model.request
import com.selvero.xyxpos.sync.order.create
import android.database.Cursor
import androidx.room.util.appendPlaceholders
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteStatement
import com.elvishew.xlog.Logger
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.data.sync.SyncOutboxCompactor
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.data.sync.RxJavaPlugins
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.core.data.generated.dao.HandoverRecordDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.MemberRechargeRecordDao_Impl
import org.json.JSONObject
import java.util.concurrent.Callable
import kotlin.coroutines.coroutineContext

object HandoverBusinessCommands {

    /** 按 (数据库, 店铺令牌) 合并的交班发布恢复请求。 */
    val publicationRecovery = CoalescingRecoveryTask(
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("HandoverBusinessCommands")),
        { key: Pair<CoreRoomDatabase, ShopDataScopeToken> -> key.second.shopId },
        { _: Throwable -> },
    )

    /** 在店铺事务内提交已受理的交班。 */
    private fun commitAcceptedLocally(
        database: CoreRoomDatabase,
        record: HandoverRecoveryRecord,
        token: ShopDataScopeToken,
    ): PosShiftSessionSnapshot {
        // This check runs after the commit but still inside the transaction. If the shop scope
        // changed, the exception makes Room roll back the whole handover.
        val validateOrigin: () -> Unit = { ShopDataScope.requireUnchanged(token) }
        // The tracked label carries the token and the database's identity hash, so separate
        // database instances get separate labels.
        return CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$token database=${System.identityHashCode(database)}",
        ) {
            database.runInTransaction(Callable {
                val committed = commitInCurrentTransaction(database, record, token)
                validateOrigin()
                committed
            })
        }
    }

    /**
     * Publishes a committed handover in three stages: two ledger advances, one change notification
     * per sync order, then pending cleanup. Publication failures are collected instead of thrown.
     * The pending key is deleted only when nothing failed, so a partial publication is retried on
     * the next recovery.
     */
    private suspend fun publishAccepted(
        database: CoreRoomDatabase,
        record: HandoverRecoveryRecord,
        snapshot: PosShiftSessionSnapshot,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ) {
        // The caller's coroutine context is captured so that a plain lambda can check
        // cancellation, including from inside the order notification callback.
        val execution = coroutineContext
        val validateExecution: () -> Unit = {
            execution.ensureActive()
            validateOrigin()
        }
        validateExecution()
        val localCommit = EdgeToEdgeBase.fromJson(record.localCommitJson)
        // 任一发布失败都会记入 failures，此时保留待处理项以便下次恢复
        val failures = ArrayList<Any>()
        // Each failing item is recorded by its label ("shift" or "recharge") instead of stopping
        // the other items.
        SyncOutboxCompactor.collectSuspending(
            listOf(
                "shift" to suspend {
                    HandoverDataChangeStore.ledger.advanceCommittedChange(
                        token.shopId,
                        HandoverDataChangeSource.SHIFT_SNAPSHOT,
                    )
                },
                "recharge" to suspend {
                    HandoverDataChangeStore.ledger.advanceCommittedChange(
                        token.shopId,
                        HandoverDataChangeSource.MEMBER_RECHARGE,
                    )
                },
            ),
            { item, _ -> failures.add(item.first) },
        ) { item -> item.second() }
        SyncOutboxCompactor.collectSuspending(
            localCommit.syncOrderIds,
            { orderId, _ -> failures.add(orderId) },
        ) { orderId ->
            validateExecution()
            // A false return is turned into an exception by check, so it reaches the failure
            // lambda just like a thrown error.
            check(OrderSyncBridge.notifyOrderChanged(database, token, orderId, validateExecution)) {
                "交班订单发布未完成 orderId=$orderId"
            }
        }
        // This runs even when failures exist. If it throws, the cleanup below is skipped and the
        // exception reaches the caller.
        ShiftBusinessCommands.requireMaster(token)
        if (failures.isEmpty()) {
            try {
                CoreAppUpdateBusinessWork.track(
                    "shop-transaction token=$token database=${System.identityHashCode(database)}",
                ) {
                    database.runInTransaction(Callable {
                        val dao = database.coreKeyValueDao()
                        val shopId = token.shopId
                        val shiftId = record.shiftId
                        // 只有存储的恢复记录仍是本次记录时才清除待处理项
                        if (CursorUtil.load(dao, shopId, shiftId) == record) {
                            database.coreKeyValueDao()
                                .deleteByKeyAndValue("master_handover_pending:v1:$shopId:$shiftId", shiftId)
                        }
                        validateExecution()
                    })
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is not logged as a cleanup failure.
                throw error
            } catch (error: Exception) {
                // Validation runs first, so cancellation or a changed origin propagates instead of
                // being logged. The pending key then remains for a later retry.
                validateExecution()
                RxJavaPlugins.diagnosticOrNull("handover_pending_cleanup") {
                    CoreLogger.e("mHandover", "handover_pending_cleanup shiftId=${record.shiftId}", error)
                }
            }
        }
    }

    fun commitInCurrentTransaction(
        database: CoreRoomDatabase,
        record: HandoverRecoveryRecord,
        token: ShopDataScopeToken,
    ): PosShiftSessionSnapshot {
        var effectiveRecord = record
        val shopId = record.shopId
        val shiftId = record.shiftId
        val staffId = record.staffId
        val handoverId = record.handoverId
        val tokenShopId = token.shopId
        require(shopId == tokenShopId)
        val localCommit = EdgeToEdgeBase.fromJson(record.localCommitJson)
        val paymentIds = localCommit.paymentIds
        val orderIds = localCommit.orderIds
        val snapshot = localCommit.record
        val empId = snapshot.empId
        val deptId = snapshot.deptId
        val id = snapshot.id
        // Example: a record with handoverId 7, shop 3 and staff 9 needs a snapshot with id 7,
        // deptId 3 and empId 9.
        require(id == handoverId && deptId != null && deptId == shopId && empId == staffId) {
            "交班收尾快照与已确认请求身份不匹配"
        }
        val remoteId = record.remoteHandoverId
        val rechargeIds = localCommit.rechargeIds
        check(database.inTransaction())
        val handoverDeptId = requireNotNull(deptId)
        require(tokenShopId == handoverDeptId)

        // 交班记录：同一编号不能属于其它门店或员工
        val handoverDao = database.handoverRecordDao() as HandoverRecordDao_Impl
        val handoverDb: RoomDatabase = handoverDao.__db
        // IS NOT treats a NULL dept_id as different. For example, an existing row with id 7 but
        // dept 4 counts as a conflict.
        val query = RoomSQLiteQuery.acquire(
            "SELECT EXISTS(SELECT 1 FROM handover_record WHERE id = ? AND (dept_id IS NOT ? OR emp_id != ?))",
            3,
        )
        query.bindLong(1, id)
        query.bindLong(2, handoverDeptId)
        query.bindLong(3, empId)
        handoverDb.assertNotSuspendingTransaction()
        // The cursor and the pooled query are released in finally even when reading throws.
        val cursor: Cursor = handoverDb.query(query, null)
        val identityConflict = try {
            cursor.moveToFirst() && cursor.getInt(0) != 0
        } finally {
            cursor.close()
            query.release()
        }
        require(!identityConflict) { "HANDOVER_RECORD_IDENTITY_CONFLICT" }
        // Fetches any existing row with this id in this department. The next call folds the remote
        // ids of that row, the snapshot and the record, in that order.
        val existing = handoverDao.getIncludingDeleted_2(id, handoverDeptId)
        val mergedRemoteHandoverId = mergeRemoteHandoverId(
            mergeRemoteHandoverId(existing?.remoteHandoverId, snapshot.remoteHandoverId),
            remoteId,
        )
        // A repeated commit must describe the same handover: the same employee and the same begin
        // and end times.
        require(
            existing == null || (existing.empId == empId &&
                existing.beginTime == snapshot.beginTime &&
                existing.endTime == snapshot.endTime),
        ) { "HANDOVER_RECORD_IDENTITY_CONFLICT" }
        // The existing row is preferred over the snapshot, so its stored fields are kept and only
        // the remote id is replaced.
        val entity = (existing ?: snapshot).copy(remoteHandoverId = mergedRemoteHandoverId)
        handoverDb.assertNotSuspendingTransaction()
        // This nested transaction joins the outer one. An insert error propagates and rolls back
        // everything.
        handoverDb.beginTransaction()
        try {
            handoverDao.__insertionAdapterOfHandoverRecordEntity.insert(entity)
            handoverDb.setTransactionSuccessful()
        } finally {
            handoverDb.endTransaction()
        }

        // Empty id lists skip the update entirely.
        if (orderIds.isNotEmpty()) {
            database.orderInfoDao().updateHandoverId(snapshot.id, handoverDeptId, snapshot.endTime, orderIds)
        }
        if (paymentIds.isNotEmpty()) {
            database.orderPaymentDao().updateHandoverId(snapshot.id, handoverDeptId, paymentIds)
        }
        if (rechargeIds.isNotEmpty()) {
            val rechargeDb: RoomDatabase =
                (database.memberRechargeRecordDao() as MemberRechargeRecordDao_Impl).__db
            rechargeDb.assertNotSuspendingTransaction()
            // Builds one placeholder per recharge id. With 3 ids the SQL reads IN (?,?,?); the
            // handover id binds at 1, the ids at 2..4, and the dept at size+2 = 5.
            val sql = StringBuilder()
            sql.append("UPDATE member_recharge_record SET handover_id = ? WHERE id IN (")
            val size = rechargeIds.size
            appendPlaceholders(sql, size)
            val statement: SupportSQLiteStatement = rechargeDb.compileStatement(
                sql.append(") AND handover_id IS NULL AND dept_id = ").append("?").toString(),
            )
            statement.bindLong(1, id)
            var index = 2
            for (rechargeId in rechargeIds) {
                // A null id binds as NULL, which matches no row in IN.
                if (rechargeId == null) {
                    statement.bindNull(index)
                } else {
                    statement.bindLong(index, rechargeId)
                }
                index++
            }
            statement.bindLong(size + 2, handoverDeptId)
            rechargeDb.beginTransaction()
            try {
                statement.executeUpdateDelete()
                rechargeDb.setTransactionSuccessful()
            } finally {
                rechargeDb.endTransaction()
            }
        }

        // 班次记录：把固定班次标记为已由本次交班完成
        val sourceSn = record.sourceSn
        val handoverAtMillis = record.handoverAtMillis
        val totalPayment = record.totalPayment
        // Shop and staff ids must be positive. The shift id and the node serial must be non-blank.
        require(tokenShopId > 0L && shiftId.isNotBlank() && staffId > 0L) { "交班班次固定身份不完整" }
        require(sourceSn.trim().isNotBlank()) { "交班班次缺少本机节点" }
        check(database.inTransaction()) { "交班班次必须与流水、报表及补报责任同事务完成" }
        val shiftDao = database.coreKeyValueDao()
        // Loads every shift record of the shop into a mutable list and locates the one matching
        // shop, shift and staff.
        val shiftRecords = PosShiftSession.loadShiftRecords(shiftDao, tokenShopId).toCollection(ArrayList())
        val shiftIndex = shiftRecords.indexOfFirst {
            it.shopId == tokenShopId && it.shiftId == shiftId && it.staffId == staffId
        }
        require(shiftIndex >= 0) { "固定交班班次不存在或身份已变化" }
        val current = shiftRecords[shiftIndex]
        // An already handed-over shift is accepted only if this same handover closed it, which
        // makes a repeated commit a no-op.
        val updated = if (current.handedOver) {
            val currentHandoverId = current.handoverId
            require(currentHandoverId != null && currentHandoverId == handoverId) { "固定班次已经由其它交班完成" }
            current
        } else {
            current.copy(
                handedOver = true,
                handoverAtMillis = handoverAtMillis,
                handoverId = handoverId,
                totalPayment = totalPayment,
            )
        }
        // Saves only on change, so a replay writes nothing here.
        if (updated != current) {
            shiftRecords[shiftIndex] = updated
            PosShiftSession.saveShiftRecords(shiftDao, shiftRecords, tokenShopId)
        }

        // 恢复记录与待处理项
        require(tokenShopId == shopId)
        check(database.inTransaction())
        val recoveryDao = database.coreKeyValueDao()
        val stored = CursorUtil.load(recoveryDao, shopId, shiftId)
        if (stored != null) {
            // The comparison ignores remote acceptance and the remote id, so those fields may
            // differ. Any other differing field throws.
            require(
                stored.copy(remoteAccepted = false, remoteHandoverId = null) ==
                    record.copy(remoteAccepted = false, remoteHandoverId = null),
            ) { "HANDOVER_REQUEST_IDENTITY_CONFLICT" }
            // The stored record wins, so its remoteAccepted flag decides whether a report is still
            // owed.
            effectiveRecord = stored
        } else {
            recoveryDao.insertOrReplace(
                CoreKeyValueEntity(CursorUtil.storageKey(shopId, shiftId), CursorUtil.encode(record)),
            )
        }
        // The value equals the shift id. resumeConfirmed checks the key against this value, and
        // publishAccepted deletes by it.
        recoveryDao.insertOrReplace(CoreKeyValueEntity("master_handover_pending:v1:$shopId:$shiftId", shiftId))
        // The report-pending key is added only while the remote side has not accepted the record.
        if (!effectiveRecord.remoteAccepted) {
            recoveryDao.insertOrReplace(
                CoreKeyValueEntity("master_handover_report_pending:v1:$shopId:$shiftId", shiftId),
            )
        }
        return updated
    }

    internal fun requestPublicationRecovery(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        // The work passed in is resumeConfirmed for this database and token; the second argument
        // is an empty lambda.
        publicationRecovery.request(database to token, {}) {
            resumeConfirmed(database, token)
        }
    }

    /**
     * Does work only under LOCAL_AUTHORITY; any other mode returns immediately. Each page is
     * processed in two phases: first every pending item is committed locally, then each accepted
     * item is published.
     */
    suspend fun resumeConfirmed(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            val execution = coroutineContext
            val origin = ShiftBusinessCommands.captureOrigin(token)
            // A single validator combines coroutine cancellation, the staff origin check and the
            // shop scope check.
            val validate: () -> Unit = {
                execution.ensureActive()
                origin()
                ShopDataScope.requireUnchanged(token)
            }
            val session = ShiftBusinessCommands.captureStaffSession(token, validate)
            withContext(Dispatchers.IO) {
                validate()
                val dao = database.coreKeyValueDao()
                // An empty afterKey starts the scan at the beginning of the prefix. Each page
                // holds at most 64 keys after afterKey.
                var afterKey = ""
                // 按页扫描主机交班待处理项
                while (true) {
                    validate()
                    val page = dao.getByKeyPrefixPage(64, "master_handover_pending:v1:${token.shopId}:", afterKey)
                    execution.ensureActive()
                    ShopDataScope.requireUnchanged(token)
                    // An empty page ends the scan.
                    if (page.isEmpty()) return@withContext
                    val accepted = ArrayList<Pair<HandoverRecoveryRecord, PosShiftSessionSnapshot>>()
                    for (pending in page) {
                        var receipt: String? = null
                        try {
                            // The key's suffix must equal its stored value. For example, the key
                            // for shop 3 and value "S1" must read master_handover_pending:v1:3:S1.
                            require(pending.key == "master_handover_pending:v1:${token.shopId}:${pending.value}") {
                                "HANDOVER_PENDING_IDENTITY_CONFLICT"
                            }
                            // A missing command entry throws. The item is logged and skipped, and
                            // its pending key stays.
                            val stored = requireNotNull(
                                dao.getByKey("master_handover_command:v1:${token.shopId}:${pending.value}"),
                            )
                            receipt = stored.value
                            val record = CursorUtil.decodeStoredRecord(token.shopId, pending.value, receipt)
                            // Commits under the staff gate for this session and the record's
                            // staff.
                            val snapshot = ShiftBusinessCommands.staffGate.runExclusive(session to record.staffId) {
                                commitAcceptedLocally(database, record, token)
                            }
                            accepted.add(record to snapshot)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            CoreLogger.e("mHandover", "主机交班收尾恢复失败 pending=$pending receipt=$receipt", error)
                        }
                    }
                    for ((record, snapshot) in accepted) {
                        try {
                            publishAccepted(database, record, snapshot, token, validate)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            CoreLogger.e("mHandover", "主机交班发布恢复失败 record=" + CursorUtil.encode(record), error)
                        }
                    }
                    // The cursor advances past failed items too, so they are not retried within
                    // this pass.
                    afterKey = page.last().key
                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher and returns the updated shift snapshot. A stored command for the
     * shift is committed again as it is. Without one, the shift must still be open and the
     * employee must be available, and the command source is fetched before the commit.
     */
    internal suspend fun execute(
        input: JSONObject,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
        session: ShiftExecutionSession,
        source: () -> HandoverCommandSource,
    ): Any = withContext(Dispatchers.IO) {
        val database = CoreDatabaseManager.getDatabase()
        val staffId = input.getLong("staffId")
        val result = ShiftBusinessCommands.staffGate.runExclusive(session to staffId) {
            validateOrigin()
            ShiftBusinessCommands.requireMaster(token)
            val shopId = token.shopId
            // The shift must exist and belong to the token's shop and the requesting staff.
            val snapshot = requireNotNull(PosShiftSession.loadShiftById(database, token, input.getString("shiftId")))
            val shiftId = snapshot.shiftId
            require(snapshot.shopId == shopId && snapshot.staffId == staffId)
            val dao = database.coreKeyValueDao()
            val stored = dao.getByKey("master_handover_command:v1:$shopId:$shiftId")
            var commandSource: HandoverCommandSource? = null
            // A stored command means a replay: no source fetch, no employee check, and the balance
            // setting is passed as false.
            val record = if (stored != null) {
                CursorUtil.decodeStoredRecord(shopId, shiftId, stored.value)
            } else {
                null
            }
            if (record == null) {
                check(!snapshot.handedOver) { "SHIFT_ALREADY_CLOSED" }
                // The source is fetched only for a new command.
                commandSource = source()
            }
            if (record == null) {
                validateOrigin()
                val employee = requireNotNull(database.employeeUserDao().getById(staffId, shopId))
                require(employee.isAvailable)
                validateOrigin()
                val backendSource = requireNotNull(commandSource)
                // The backend open identity is ensured before the commit, using the command's
                // device id and serial.
                PosShiftSession.ensureBackendOpenIdentityBlocking(database, snapshot, token, validateOrigin) {
                    HandoverShiftOpenSource(backendSource.deviceId, backendSource.deviceSn)
                }
                validateOrigin()
            }
            val includeMemberBalanceInHandover = if (record == null) {
                ShopOrderFlowSettingsStore.read(database, token).includeMemberBalanceInHandover
            } else {
                false
            }
            // The coroutine scope is captured so that record creation inside the transaction can
            // check it.
            val execution = this@withContext
            // Reuses the recovery record if one is stored and creates it otherwise, then commits
            // within the caller's transaction.
            val commitHandover = {
                validateOrigin()
                val accepted = CursorUtil.load(dao, token.shopId, snapshot.shiftId)
                    ?: HandoverRecoveryRecord.create(
                        database,
                        token,
                        snapshot,
                        staffId,
                        requireNotNull(commandSource),
                        includeMemberBalanceInHandover,
                        execution,
                    )
                commitInCurrentTransaction(database, accepted, token)
            }
            CoreAppUpdateBusinessWork.track(
                "shop-transaction token=$token database=${System.identityHashCode(database)}",
            ) {
                // Validation runs after the commit inside the transaction, so a changed origin
                // rolls the handover back.
                database.runInTransaction(Callable {
                    val committed = commitHandover()
                    validateOrigin()
                    committed
                })
            }
        }
        result
    }

    /**
     * Without a stored command, nothing is done. Otherwise it commits the command again under the
     * staff gate, advances the shift ledger, and queues publication recovery and the report.
     */
    internal suspend fun recoverAcceptedShift(
        database: CoreRoomDatabase,
        snapshot: PosShiftSessionSnapshot,
        token: ShopDataScopeToken,
        session: ShiftExecutionSession,
    ) {
        val stored = database.coreKeyValueDao()
            .getByKey("master_handover_command:v1:${token.shopId}:${snapshot.shiftId}") ?: return
        val record = CursorUtil.decodeStoredRecord(token.shopId, snapshot.shiftId, stored.value)
        ShiftBusinessCommands.staffGate.runExclusive(session to record.staffId) {
            commitAcceptedLocally(database, record, token)
        }
        HandoverDataChangeStore.ledger.advanceCommittedChange(token.shopId, HandoverDataChangeSource.SHIFT_SNAPSHOT)
        requestPublicationRecovery(database, token)
        HandoverReportQueue.request(database, token)
    }
}
