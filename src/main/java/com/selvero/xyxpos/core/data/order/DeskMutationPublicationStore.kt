/*
 * Records pending desk-status publications as JSON markers in the core key-value table, inside the
 * caller's own database transaction, and later replays them as TABLE_STATUS_CHANGED business
 * messages. recordInTransaction must run inside an open transaction and writes one marker per
 * shop, desk and record, merging flags with any marker already stored; request then wakes the
 * worker. The worker calls recover, which passes each of the shop's markers to publish. publish
 * runs up to two publishLan steps concurrently, re-checking scope and leader authority around each
 * step. It deletes the marker only if every required step succeeded and the stored version still
 * matches the one it read.
 */
package com.selvero.xyxpos.core.data.order

import kotlin.coroutines.CoroutineContext
import java.util.concurrent.Callable
import android.database.Cursor
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.generated.dao.OrderProcessDao_Impl
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.data.order.MutationRecoveryWorker
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.supervisorScope
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Holds no per-call state: all pending work lives in the key-value markers, so a marker written
 * here survives until a publish deletes it.
 */
object DeskMutationPublicationStore {
    /**
     * Single worker for the process on a supervisor IO scope, so one failed run does not cancel
     * the scope; it is handed recover as its callback plus two key functions, the database's
     * identity hash and the token's shopId.
     */
    val worker = MutationRecoveryWorker(
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("DeskPublication")),
        ::recover,
        { database: CoreRoomDatabase -> System.identityHashCode(database) },
        { token: ShopDataScopeToken -> token.shopId },
    )

    /**
     * Batch entry: drops array entries that are not JSON objects or whose kind is not "DESK",
     * validates each desk target against the token's shop, and forwards distinct (deskId,
     * recordId, reportBackend) triples with hasExplicitDeskStatus = true. Two targets for the same
     * desk that differ only in reportBackend stay separate, and the later call's merge keeps true
     * either way.
     */
    fun recordInTransaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        targets: JSONArray,
    ) {
        val shopId = token.shopId
        // Throws IllegalStateException outside a transaction, because the marker must commit or
        // roll back together with the desk mutation that caused it.
        check(database.inTransaction())
        ShopDataScope.requirePublishedBinding(token)
        targets.mapNotNull { it as? JSONObject }
            .filter { it.getString("kind") == "DESK" }
            .map { target ->
                val desk = requireNotNull(target.getJSONObject("body")?.getJSONObject("desk"))
                // getLong yields null for a missing deptId, which never equals shopId, so a desk
                // without deptId fails this require.
                require(desk.getLong("deptId") == shopId)
                val deskIdValue = requireNotNull(desk.getLong("id"))
                require(deskIdValue > 0)
                // A missing body.record means a desk-only marker, whose key ends in 0; a present
                // record must belong to the same shop and desk and have a positive id.
                val recordId = target.getJSONObject("body")?.getJSONObject("record")?.let { record ->
                    require(record.getLong("deptId") == shopId && record.getLong("deskId") == deskIdValue)
                    val id = requireNotNull(record.getLong("id"))
                    require(id > 0)
                    id
                }
                // getBooleanValue reads a missing reportBackend as false.
                Triple(deskIdValue, recordId, target.getBooleanValue("reportBackend"))
            }
            .distinct()
            .forEach { (deskId, recordId, reportBackend) ->
                recordInTransaction(
                    database = database,
                    token = token,
                    deskId = deskId,
                    recordId = recordId,
                    reportBackend = reportBackend,
                    hasExplicitDeskStatus = true,
                )
            }
    }

    /**
     * Wakes the worker without failing the caller: cancellation is rethrown, and any other
     * exception is only logged. The marker remains stored because nothing here deletes it.
     */
    fun request(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        try {
            worker.request(database, token)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Toaster.logSyncFailure("DeskPublication", "桌态发布唤醒失败，保留原责任 token=$token", null, cause)
        }
    }

    /**
     * For example shop 7, desk 12 and no record give "desk_mutation_publication:7:12:0", while
     * record 5 gives "...:7:12:5". Record ids must be positive, so 0 stands only for no record,
     * and publish rebuilds this exact key to check a marker.
     */
    fun markerKey(shopId: Long, deskId: Long, recordId: Long?): String {
        return "desk_mutation_publication:$shopId:$deskId:${recordId ?: 0L}"
    }

    /**
     * Validates the desk and optional record against this shop, merges flags with any existing
     * marker for the same key, and overwrites it with a fresh version. Every read and write here
     * runs inside the caller's transaction.
     */
    fun recordInTransaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        deskId: Long,
        recordId: Long?,
        reportBackend: Boolean,
        hasExplicitDeskStatus: Boolean,
    ) {
        val shopId = token.shopId
        check(database.inTransaction())
        ShopDataScope.requirePublishedBinding(token)
        require(deskId > 0)
        require(recordId == null || recordId > 0)
        if (recordId != null) {
            // The record must exist in this shop and belong to the given desk; a record of another
            // desk fails with IllegalArgumentException.
            val record = requireNotNull(database.deskRecordDao().getById(recordId, shopId))
            require(record.deskId == deskId)
        }
        // The desk row must exist only when the caller asserts an explicit desk status.
        if (hasExplicitDeskStatus) {
            requireNotNull(database.deskInfoDao().getById(deskId, shopId))
        }

        val key = markerKey(shopId, deskId, recordId)
        val existing = database.coreKeyValueDao().getByKey(key)?.value
        var mergedReportBackend = reportBackend
        // reportBackend only accumulates: true from the new call or from the stored marker wins.
        // If the stored marker cannot be parsed, the merge falls back to true, so the current
        // state is reported in full rather than under-reported.
        if (!mergedReportBackend && existing != null) {
            mergedReportBackend = try {
                requireNotNull(JSON.parseObject(existing)).getBooleanValue("reportBackend")
            } catch (cause: Exception) {
                Toaster.logSyncFailure(
                    "DeskPublication",
                    "桌态辅助标记损坏，重报当前事实 key=$key token=$token",
                    existing,
                    cause,
                )
                true
            }
        }
        // Every marker written here carries publishLan = true; the LAN step in publish therefore
        // hinges on hasExplicitDeskStatus.
        val publishLan = true
        // Carries over the explicit-status flag only when the stored marker parses and has both
        // publishLan and hasExplicitDeskStatus true; an unparseable marker contributes false.
        val existingPublishLan = existing?.let {
            try {
                val item = requireNotNull(JSON.parseObject(it))
                item.getBooleanValue("publishLan") &&
                    item.getBooleanValue("hasExplicitDeskStatus")
            } catch (cause: Exception) {
                Toaster.logSyncFailure(
                    "DeskPublication",
                    "桌态发布标记损坏，保留新事实 key=$key token=$token",
                    it,
                    cause,
                )
                false
            }
        } ?: false
        // For example, a stored marker with explicit status true followed by a call with false
        // still writes true, so an earlier explicit status is not dropped before it is published.
        val mergedHasExplicitDeskStatus = hasExplicitDeskStatus || existingPublishLan
        // Replacing the row changes its version, so a publish that read the previous value will
        // find a different version and keep this marker for the next run.
        database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(
                key = key,
                value = JSONObject().apply {
                    put("shopId", shopId)
                    put("deskId", deskId)
                    put("recordId", recordId ?: 0L)
                    put("reportBackend", mergedReportBackend)
                    put("publishLan", publishLan)
                    // Desk facts are requested only for markers tied to a record.
                    put("publishFacts", recordId != null)
                    put("hasExplicitDeskStatus", mergedHasExplicitDeskStatus)
                    // Random per write; publish compares it before deleting and embeds it in the
                    // business keys, so each rewrite yields new message keys.
                    put("version", UUID.randomUUID().toString())
                }.toJSONString(),
            ),
        )
    }

    /** The check publish runs around every step (the publication's steps share it). */
    internal fun `publish$validate`(
        context: CoroutineContext,
        beforeStep: () -> Unit,
        token: ShopDataScopeToken,
        authority: TableStatusSnapshotAuthority,
    ) {
        // Throws CancellationException when the publishing coroutine was cancelled, before any
        // other check runs.
        context.ensureActive()
        // Runs the caller's hook first on every check, letting it abort the publication between
        // steps.
        beforeStep()
        ShopDataScope.requirePublishedBinding(token)
        // Publishing proceeds only while this shop's order mutations are under LOCAL_AUTHORITY.
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY,
        )
        // The authority captured at the start must still name this device's local SN as leader,
        // and resolving it again must give an equal value, so a change of leader mid-publication
        // throws IllegalStateException.
        check(authority.leaderSn == OrderSyncBridge.currentLocalSn())
        check(
            OrderSyncBridge.resolveTableStatusSnapshotAuthority(token) ==
                authority,
        )
    }

    /**
     * Replays one marker and returns true only when the marker was deleted; false leaves it for a
     * later recover. Validation failures and cancellation propagate as exceptions.
     */
    private suspend fun publish(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        marker: CoreKeyValueEntity,
        beforeStep: () -> Unit,
    ): Boolean {
        val context = currentCoroutineContext()
        // Captured once and reused by every check, so all steps compare against the same leader;
        // no authority throws IllegalArgumentException.
        val authority = requireNotNull(OrderSyncBridge.resolveTableStatusSnapshotAuthority(token))
        val shopId = token.shopId
        fun validate() = `publish$validate`(context, beforeStep, token, authority)

        // 单个发布分项失败只记录日志并返回 false，取消仍向上抛出
        suspend fun attempt(step: String, block: suspend () -> Boolean): Boolean =
            try {
                // The check runs before and after the block. After a failure it runs again before
                // logging, so a failure caused by lost authority or cancellation escapes attempt
                // instead of becoming a quiet false.
                validate()
                block().also { validate() }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                validate()
                Toaster.logSyncFailure(
                    "DeskPublication",
                    "桌台发布分项失败 step=$step token=$token key=${marker.key}",
                    marker.value,
                    cause,
                )
                false
            }

        validate()
        // A stored recordId of 0 becomes null. The marker must name a positive desk and this shop,
        // and its key must equal markerKey rebuilt from its own fields; for example, a key ending
        // ":0" with stored recordId 5 fails.
        val value = requireNotNull(JSON.parseObject(marker.value))
        val deskId = value.getLongValue("deskId")
        val recordId = requireNotNull(value.getLong("recordId"))
        require(recordId >= 0)
        val markerRecordId = recordId.takeIf { raw -> raw > 0 }
        require(
            deskId > 0 &&
                value.getLong("shopId") == shopId &&
                marker.key == markerKey(shopId, deskId, markerRecordId),
        )
        val deskVersion = requireNotNull(value.getString("version")).also {
            require(it.isNotBlank())
        }
        // These flags are required; a marker missing reportBackend, publishLan or
        // hasExplicitDeskStatus throws here and stays stored.
        val requiresFullTableStatus = requireNotNull(value.getBoolean("reportBackend"))
        val requiresLanTableStatus = requireNotNull(value.getBoolean("publishLan"))
        // 标记缺少 publishFacts 时，按 publishLan 和收据标识推断是否发布桌台事实
        val requiresDeskFacts = value.getBoolean("publishFacts")
            ?: (requiresLanTableStatus && markerRecordId != null)
        // Markers written by recordInTransaction always contain publishFacts, so the inference
        // above serves only markers without that field.
        val requiresTableStatusExistence = requireNotNull(value.getBoolean("hasExplicitDeskStatus"))
        // Runs the LAN step and the facts step concurrently; a skipped step counts as completed
        // (true).
        val (tableStatusCompleted, deskFactsCompleted, backendCompleted) = supervisorScope {
            val tableStatus = async {
                // The LAN step runs only when the marker asks for both LAN publication and an
                // explicit desk status.
                !(requiresLanTableStatus && requiresTableStatusExistence) || attempt("lan") {
                    publishLan(
                        database = database,
                        token = token,
                        marker = marker,
                        deskId = deskId,
                        recordId = markerRecordId,
                        version = deskVersion,
                        requiresFullTableStatus = requiresFullTableStatus,
                        authority = authority,
                        beforeStep = beforeStep,
                        requiresDeskFacts = false,
                    )
                }
            }
            val deskFacts = async {
                // The facts step sends the same desk payload plus facts gathered for the record,
                // under a separate business key.
                !requiresDeskFacts || attempt("facts") {
                    publishLan(
                        database = database,
                        token = token,
                        marker = marker,
                        deskId = deskId,
                        recordId = markerRecordId,
                        version = deskVersion,
                        requiresFullTableStatus = requiresFullTableStatus,
                        authority = authority,
                        beforeStep = beforeStep,
                        requiresDeskFacts = true,
                    )
                }
            }
            val tableStatusResult = tableStatus.await()
            // Backend reporting has no step of its own: when reportBackend is required, it counts
            // as done exactly when the LAN step returned true, because that payload carries the
            // reportBackend flag.
            Triple(tableStatusResult, deskFacts.await(), !requiresFullTableStatus || tableStatusResult)
        }
        // Re-checks authority after both steps, before the deleting transaction starts.
        validate()
        return CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$token database=${System.identityHashCode(database)}",
        ) {
            // Inside one transaction: re-reads the marker and deletes it only if its stored
            // version equals the version read at the start and all three results are true. The
            // originally read value is passed to deleteIfValue.
            database.runInTransaction(Callable {
                validate()
                val markerValue = database.coreKeyValueDao().getByKey(marker.key)?.value
                if (markerValue != null &&
                    JSON.parseObject(markerValue)?.getString("version") == value.getString("version") &&
                    tableStatusCompleted &&
                    deskFactsCompleted &&
                    backendCompleted
                ) {
                    database.coreKeyValueDao().deleteIfValue(marker.key, marker.value)
                    true
                } else {
                    // Any failed step or a rewritten marker keeps the row, so the next recover
                    // retries it under its current version.
                    false
                }
            })
        }
    }

    /**
     * Builds and sends one TABLE_STATUS_CHANGED message for a desk, then confirms that the outbox
     * holds exactly that message. With requiresDeskFacts it first gathers the record's receipts
     * and process rows, and returns true without sending when both are empty. Returns false when
     * Impl23.capture yields null; a mismatched outbox entry throws.
     */
    internal suspend fun publishLan(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        marker: CoreKeyValueEntity,
        deskId: Long,
        recordId: Long?,
        version: String,
        requiresFullTableStatus: Boolean,
        authority: TableStatusSnapshotAuthority,
        beforeStep: () -> Unit,
        requiresDeskFacts: Boolean,
    ): Boolean {
        val facts = if (requiresDeskFacts) {
            // Facts need a record; publish asks for them only when publishFacts is set, which
            // recordInTransaction ties to a non-null record.
            val factsRecordId = requireNotNull(recordId)
            val shopId = token.shopId
            beforeStep()
            ShopDataScope.requireUnchanged(token)
            check(OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY)
            val receiptPrefixes = listOf(
                "desk_open_receipt:",
                "desk_edit_receipt:",
                "desk_clean_receipt:",
            )
            // Collects receipts of the three prefixes for this shop that point at the record
            // through recordId, targetRecordId or expectedRecordId; an unparseable receipt is
            // logged and left out.
            val receipts = receiptPrefixes
                .flatMap { prefix -> database.coreKeyValueDao().getByKeyPrefix("$prefix$shopId:") }
                .filter { candidate ->
                    try {
                        val record = JSON.parseObject(candidate.value)
                        record.getLong("recordId") == factsRecordId ||
                            record.getLong("targetRecordId") == factsRecordId ||
                            record.getLong("expectedRecordId") == factsRecordId
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (cause: Exception) {
                        Toaster.logSyncFailure(
                            "DeskCommandFacts",
                            "桌台收据无法解析 shopId=$shopId recordId=$factsRecordId key=${candidate.key}",
                            candidate.value,
                            cause,
                        )
                        false
                    }
                }
            // Casts to the generated DAO to reuse its BigDecimal converters and database handle;
            // any other DAO implementation throws ClassCastException.
            val processDao = database.orderProcessDao() as OrderProcessDao_Impl
            val converters = processDao.__coreBigDecimalConverters
            val processQuery = RoomSQLiteQuery.acquire(
                "SELECT * FROM order_process WHERE record_id = ? AND dept_id = ? " +
                    "AND order_id IS NULL ORDER BY create_time, id",
                2,
            )
            processQuery.bindLong(1, factsRecordId)
            processQuery.bindLong(2, shopId)
            val roomDatabase: RoomDatabase = processDao.__db
            // Room's assertion rejects this blocking query when it is called inside a suspending
            // transaction.
            roomDatabase.assertNotSuspendingTransaction()
            // Rows come back in creation order, with equal create_time values ordered by id.
            val cursor: Cursor = roomDatabase.query(processQuery, null)
            val processEntities = try {
                val idIndex = getColumnIndexOrThrow(cursor, "id")
                val recordIdIndex = getColumnIndexOrThrow(cursor, "record_id")
                val processTypeIndex = getColumnIndexOrThrow(cursor, "process_type")
                val operationSourceIndex = getColumnIndexOrThrow(cursor, "operation_source")
                val createByIndex = getColumnIndexOrThrow(cursor, "create_by")
                val createTimeIndex = getColumnIndexOrThrow(cursor, "create_time")
                val descriptionIndex = getColumnIndexOrThrow(cursor, "description")
                val deptIdIndex = getColumnIndexOrThrow(cursor, "dept_id")
                val orderIdIndex = getColumnIndexOrThrow(cursor, "order_id")
                val operatorIdIndex = getColumnIndexOrThrow(cursor, "operator_id")
                val operatorNameIndex = getColumnIndexOrThrow(cursor, "operator_name")
                val orderSnIndex = getColumnIndexOrThrow(cursor, "order_sn")
                val goodsIdIndex = getColumnIndexOrThrow(cursor, "goods_id")
                val goodsSnapshotIdIndex = getColumnIndexOrThrow(cursor, "goods_snapshot_id")
                val operationQuantityIndex = getColumnIndexOrThrow(cursor, "operation_quantity")
                val authorizerIdIndex = getColumnIndexOrThrow(cursor, "authorizer_id")
                val authorizerNameIndex = getColumnIndexOrThrow(cursor, "authorizer_name")
                val authorizationTimeIndex = getColumnIndexOrThrow(cursor, "authorization_time")
                val orderAmountIndex = getColumnIndexOrThrow(cursor, "order_amount")
                val impactAmountIndex = getColumnIndexOrThrow(cursor, "impact_amount")
                val beforeAmountIndex = getColumnIndexOrThrow(cursor, "before_amount")
                val afterAmountIndex = getColumnIndexOrThrow(cursor, "after_amount")
                val reasonIdIndex = getColumnIndexOrThrow(cursor, "reason_id")
                val reasonTypeIndex = getColumnIndexOrThrow(cursor, "reason_type")
                val reasonTextIndex = getColumnIndexOrThrow(cursor, "reason_text")
                val reasonRemarkIndex = getColumnIndexOrThrow(cursor, "reason_remark")
                val orderTypeIndex = getColumnIndexOrThrow(cursor, "order_type")
                val settleTimeIndex = getColumnIndexOrThrow(cursor, "settle_time")
                val businessDateIndex = getColumnIndexOrThrow(cursor, "business_date")
                val sourceDeskNameIndex = getColumnIndexOrThrow(cursor, "source_desk_name")
                val targetDeskNameIndex = getColumnIndexOrThrow(cursor, "target_desk_name")
                // Nullable columns map to null, and the five quantity and amount columns pass
                // their text through the DAO's BigDecimal converter.
                val entities = ArrayList<OrderProcessEntity>(cursor.count)
                while (cursor.moveToNext()) {
                    entities += OrderProcessEntity(
                        cursor.getLong(idIndex),
                        if (cursor.isNull(recordIdIndex)) null else cursor.getLong(recordIdIndex),
                        if (cursor.isNull(processTypeIndex)) null else cursor.getString(processTypeIndex),
                        if (cursor.isNull(operationSourceIndex)) null else cursor.getString(operationSourceIndex),
                        if (cursor.isNull(createByIndex)) null else cursor.getString(createByIndex),
                        if (cursor.isNull(createTimeIndex)) null else cursor.getString(createTimeIndex),
                        if (cursor.isNull(descriptionIndex)) null else cursor.getString(descriptionIndex),
                        if (cursor.isNull(deptIdIndex)) null else cursor.getLong(deptIdIndex),
                        if (cursor.isNull(orderIdIndex)) null else cursor.getLong(orderIdIndex),
                        if (cursor.isNull(operatorIdIndex)) null else cursor.getLong(operatorIdIndex),
                        if (cursor.isNull(operatorNameIndex)) null else cursor.getString(operatorNameIndex),
                        if (cursor.isNull(orderSnIndex)) null else cursor.getString(orderSnIndex),
                        if (cursor.isNull(goodsIdIndex)) null else cursor.getLong(goodsIdIndex),
                        if (cursor.isNull(goodsSnapshotIdIndex)) null else cursor.getLong(goodsSnapshotIdIndex),
                        converters.toBigDecimal(
                            if (cursor.isNull(operationQuantityIndex)) null else cursor.getString(operationQuantityIndex),
                        ),
                        if (cursor.isNull(authorizerIdIndex)) null else cursor.getLong(authorizerIdIndex),
                        if (cursor.isNull(authorizerNameIndex)) null else cursor.getString(authorizerNameIndex),
                        if (cursor.isNull(authorizationTimeIndex)) null else cursor.getString(authorizationTimeIndex),
                        converters.toBigDecimal(
                            if (cursor.isNull(orderAmountIndex)) null else cursor.getString(orderAmountIndex),
                        ),
                        converters.toBigDecimal(
                            if (cursor.isNull(impactAmountIndex)) null else cursor.getString(impactAmountIndex),
                        ),
                        converters.toBigDecimal(
                            if (cursor.isNull(beforeAmountIndex)) null else cursor.getString(beforeAmountIndex),
                        ),
                        converters.toBigDecimal(
                            if (cursor.isNull(afterAmountIndex)) null else cursor.getString(afterAmountIndex),
                        ),
                        if (cursor.isNull(reasonIdIndex)) null else cursor.getLong(reasonIdIndex),
                        if (cursor.isNull(reasonTypeIndex)) null else cursor.getString(reasonTypeIndex),
                        if (cursor.isNull(reasonTextIndex)) null else cursor.getString(reasonTextIndex),
                        if (cursor.isNull(reasonRemarkIndex)) null else cursor.getString(reasonRemarkIndex),
                        if (cursor.isNull(orderTypeIndex)) null else cursor.getString(orderTypeIndex),
                        if (cursor.isNull(settleTimeIndex)) null else cursor.getString(settleTimeIndex),
                        if (cursor.isNull(businessDateIndex)) null else cursor.getString(businessDateIndex),
                        if (cursor.isNull(sourceDeskNameIndex)) null else cursor.getString(sourceDeskNameIndex),
                        if (cursor.isNull(targetDeskNameIndex)) null else cursor.getString(targetDeskNameIndex),
                    )
                }
                entities
            } finally {
                // The cursor is closed and the pooled query released even if mapping a row throws.
                cursor.close()
                processQuery.release()
            }
            val processes = processEntities.filter { process ->
                process.orderId == null
            }
            // The facts object holds the record id, the shop, the process entities and the
            // matching receipt rows.
            JSONObject().apply {
                put("recordId", factsRecordId)
                put("shopId", shopId)
                put("processes", processes)
                put("receipts", receipts)
            }.also {
                beforeStep()
                ShopDataScope.requireUnchanged(token)
            }
        } else {
            null
        }
        // Facts mode with no processes and no receipts has nothing to report, so the step counts
        // as done without a message.
        if (
            facts != null &&
            facts.getJSONArray("processes").isEmpty() &&
            facts.getJSONArray("receipts").isEmpty()
        ) {
            return true
        }
        // The payload is built inside Impl23.capture; null makes this step return false, so the
        // marker is kept.
        val payloadJson = Impl23.capture(database, token, authority, beforeStep) {
            beforeStep()
            JSONObject().apply {
                put("shopId", token.shopId)
                put("deskId", deskId)
                put("recordId", recordId)
                put("leaderSn", authority.leaderSn)
                put("reportBackend", requiresFullTableStatus)
                put("desk", database.deskInfoDao().getById(deskId, token.shopId))
                put("marker", marker.key)
                if (facts != null) {
                    put("facts", facts)
                }
            }.toJSONString()
        } ?: return false
        beforeStep()
        // For example shop 7, desk 12 and version v give "desk_mutation_7_12_v" for the LAN step
        // and "desk_mutation_7_12_v_facts" for the facts step, so the two steps never share a key.
        val businessKey = if (requiresDeskFacts) {
            "desk_mutation_${token.shopId}_${deskId}_${version}_facts"
        } else {
            "desk_mutation_${token.shopId}_${deskId}_$version"
        }
        val publication = OrderSyncBridge.dispatchBusinessMessage(
            type = BusinessMessageType.TABLE_STATUS_CHANGED,
            payload = payloadJson,
            tableId = deskId,
            businessKey = businessKey,
            shopId = token.shopId,
            scopeToken = token,
            database = database,
            validateExecution = beforeStep,
        )
        beforeStep()
        // Reads back the outbox event under the returned message id to confirm that this exact
        // publication was stored.
        val finalEvent = SyncEventLedger.outgoing(
            shopId = token.shopId,
            database = database,
            expectedShopToken = token,
            eventId = publication.messageId,
        )
        val finalBody = finalEvent?.let { JSON.parseObject(it.payloadJson) }
        // Requires the stored event to exist with type TABLE_STATUS_CHANGED, this leader as source
        // and this desk as aggregate, and not be in NEEDS_REVIEW. Its businessKey and body must
        // equal the key and payload string sent. Any mismatch throws IllegalStateException, which
        // attempt logs as a failed step.
        if (
            finalEvent == null ||
            finalEvent.eventType != "TABLE_STATUS_CHANGED" ||
            finalEvent.sourceSn != authority.leaderSn ||
            finalEvent.aggregateId != deskId.toString() ||
            finalEvent.state == "NEEDS_REVIEW" ||
            finalBody?.getString("businessKey") != businessKey ||
            finalBody?.getString("body") != payloadJson
        ) {
            error(
                "桌台发布未交接到原Outbox token=$token marker=$marker " +
                    "result=$publication receipt=$finalEvent body=$payloadJson",
            )
        }
        return true
    }

    /**
     * Worker callback: publishes the shop's markers one after another and ignores each Boolean
     * result. An exception from one publish stops the loop, and the remaining markers wait for the
     * next run.
     */
    internal suspend fun recover(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        beforeStep: () -> Unit,
    ) {
        database.coreKeyValueDao()
            .getByKeyPrefix("desk_mutation_publication:${token.shopId}:")
            .forEach { marker ->
                publish(database, token, marker, beforeStep)
            }
    }
}
