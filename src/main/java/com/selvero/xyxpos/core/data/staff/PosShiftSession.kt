/*
 * Stores each shop's staff shift records as one JSON array in the core key-value table, under a
 * key per shop, and opens, recovers, publishes and applies them. Each shift-record write loads the
 * whole array, changes or adds one entry and saves the array back inside a Room transaction. The
 * first step of that transaction re-runs the caller's scope or origin check, and only after commit
 * does a write that changed something advance the handover ledger for SHIFT_SNAPSHOT. On the
 * master, ensureOnMaster finds or creates a staff member's open shift, and publishShiftSnapshot
 * sends it as a HANDOVER_CHANGED message stamped by encodeConfirmedShift with the master term and
 * a per-shop sequence. decodeConfirmedShift checks such a payload, and applyCloudShift stores it
 * only when its term or sequence is newer than the last one applied for that shift.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.order.HandlerCompat

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.cache.ShopScopedRevisionCache
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.handover.HandoverBusinessCommands
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeSource
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeStore
import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenRequest
import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenSource
import com.selvero.xyxpos.core.data.handover.ShiftBusinessCommands
import com.selvero.xyxpos.core.data.handover.ShiftExecutionSession
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.CoreTimeManager

import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object PosShiftSession {
    /**
     * Holds the list loaded by loadShiftRecordsSnapshot, keyed by the shop scope token; no method
     * here writes to it directly.
     */
    internal val shiftRecordsCache = ShopScopedRevisionCache()

    /**
     * Any exception while reading fields, including one from resolveIncomingShopId, turns the
     * whole entry into null instead of failing the caller. Fields read with getLongValue become 0
     * when absent, while handoverId and backendOpenHandoverId use getLong and stay null, so a
     * missing id can be told apart from id 0.
     */
    private fun JSONObject.toShiftSessionSnapshot(): PosShiftSessionSnapshot? {
        return runCatching {
            val shopId = ShopDataScope.resolveIncomingShopId(getLong("shopId"))
            // Older records without an id fall back to "<staffId>_<startAtMillis>".
            val shiftId = getString("shiftId").orEmpty().ifBlank {
                "${getLongValue("staffId")}_${getLongValue("startAtMillis")}"
            }
            // backendOpenRequest is rebuilt only when a nested object is present; otherwise it
            // stays null and the shift has no open request yet.
            PosShiftSessionSnapshot(
                shopId = shopId,
                shiftId = shiftId,
                staffId = getLongValue("staffId"),
                staffName = getString("staffName").orEmpty(),
                staffRole = getString("staffRole").orEmpty(),
                startAtMillis = getLongValue("startAtMillis"),
                handoverAtMillis = getLongValue("handoverAtMillis"),
                handedOver = getBooleanValue("handedOver"),
                sourceSn = getString("sourceSn").orEmpty(),
                handoverId = getLong("handoverId"),
                totalPayment = getBigDecimal("totalPayment"),
                backendOpenRequest = getJSONObject("backendOpenRequest")?.let { request ->
                    HandoverShiftOpenRequest(
                        sourceShiftId = request.getString("sourceShiftId").orEmpty(),
                        deviceId = request.getLongValue("deviceId"),
                        deviceSn = request.getString("deviceSn").orEmpty(),
                        empId = request.getLongValue("empId"),
                        beginTime = request.getString("beginTime").orEmpty(),
                    )
                },
                backendOpenHandoverId = getLong("backendOpenHandoverId"),
            )
        }.getOrNull()
    }

    /**
     * Writes the same keys that toShiftSessionSnapshot reads, so a record survives a
     * saveShiftRecords and loadShiftRecords round trip, with null ids read back as null.
     */
    private fun PosShiftSessionSnapshot.toJsonObject(): JSONObject {
        return JSONObject().apply {
            put("shopId", shopId)
            put("shiftId", shiftId)
            put("staffId", staffId)
            put("staffName", staffName)
            put("staffRole", staffRole)
            put("startAtMillis", startAtMillis)
            put("handoverAtMillis", handoverAtMillis)
            put("handedOver", handedOver)
            put("sourceSn", sourceSn)
            put("handoverId", handoverId)
            put("totalPayment", totalPayment)
            put("backendOpenRequest", backendOpenRequest)
            put("backendOpenHandoverId", backendOpenHandoverId)
        }
    }

    /**
     * Fails with IllegalArgumentException when the payload does not parse, belongs to another
     * shop, has a staffId of 0 or less, or has a blank sourceSn. Extra keys such as
     * snapshotVersion or cashPublicationId are ignored by the parser.
     */
    internal fun decodeConfirmedShift(
        token: ShopDataScopeToken,
        value: String?,
    ): PosShiftSessionSnapshot {
        ShopDataScope.requireUnchanged(token)
        val snapshot = requireNotNull(
            runCatching { JSON.parseObject(value)?.toShiftSessionSnapshot() }.getOrNull(),
        )
        require(
            snapshot.shopId == token.shopId &&
                snapshot.shiftId.isNotBlank() &&
                snapshot.staffId > 0L &&
                snapshot.sourceSn.isNotBlank(),
        )
        return snapshot
    }

    /**
     * Returns the shift as JSON with an added snapshotVersion object {term, sequence}. For
     * example, the third publication under term "A" carries {"term":"A","sequence":3}.
     */
    internal fun encodeConfirmedShift(
        shift: PosShiftSessionSnapshot,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
        database: CoreRoomDatabase = CoreDatabaseManager.database,
    ): String {
        // These checks run before any transaction opens, so a wrong shop or a missing master term
        // fails early; validateMasterTerm repeats them inside the transaction.
        validateOrigin()
        require(shift.shopId == token.shopId)
        ShopDataScope.requireUnchanged(token)
        val masterTerm = HandlerCompat.currentTerm?.invoke(token)?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
        // Fails when the master term changed since it was captured above.
        val validateMasterTerm: () -> Unit = {
            validateOrigin()
            ShopDataScope.requireUnchanged(token)
            val currentTerm = HandlerCompat.currentTerm?.invoke(token)?.takeIf { it.isNotBlank() }
                ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
            check(currentTerm == masterTerm) { "MASTER_CHANGED" }
        }
        // The shift carries the master term and the shop's next shift snapshot sequence under it,
        // which a replica's applyCloudShift compares with the version it applied last.
        val encode: () -> String = {
            shift.toJsonObject().apply {
                // The sequence is incremented and written in the same transaction as the term
                // check, so a term change detected there rolls the increment back. Each successful
                // call uses up one sequence number, even if the caller later drops the message.
                put("snapshotVersion", nextSnapshotVersion(database.coreKeyValueDao(), token.shopId, masterTerm))
            }.toJSONString()
        }
        // The tracking label names the token and the database instance's identity hash; every
        // transaction in this object uses the same label form.
        return CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$token database=${System.identityHashCode(database)}",
        ) {
            database.runInTransaction(
                Callable {
                    validateMasterTerm()
                    encode()
                },
            )
        }
    }

    /** Numbering restarts at 1 with each new master term. */
    private fun nextSnapshotVersion(dao: CoreKeyValueDao, shopId: Long, term: String): JSONObject {
        // One counter per shop, stored as JSON {term, sequence}.
        val key = "pos.shift.snapshot_sequence.$shopId"
        // A stored counter from another term is ignored. A stored {term "A", sequence 4} gives 5
        // for term "A" but 1 for term "B".
        val stored = dao.getByKey(key)?.value?.let { JSON.parseObject(it) }?.takeIf { it.getString("term") == term }
        val version = JSONObject().apply {
            put("term", term)
            put("sequence", (stored?.getLongValue("sequence") ?: 0L) + 1L)
        }
        // The new value is written before returning, so two encodes in a row under one term get
        // consecutive sequences.
        dao.insertOrReplace(CoreKeyValueEntity(key, version.toJSONString()))
        return version
    }

    /**
     * Blocking. Gives a stored shift its backend open request, built from requestOpenIdentity and
     * the shift's own shiftId, staffId and start time, and returns the stored record. Fails if the
     * shift is not stored, its staffId differs, or it is handed over and has no request yet.
     */
    fun ensureBackendOpenIdentityBlocking(
        database: CoreRoomDatabase,
        snapshot: PosShiftSessionSnapshot,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
        requestOpenIdentity: () -> HandoverShiftOpenSource,
    ): PosShiftSessionSnapshot {
        val shopId = token.shopId
        require(shopId == snapshot.shopId)
        validateOrigin()
        // This first read happens outside any transaction and only decides whether an identity is
        // needed; the transaction reads the list again.
        val current = requireNotNull(loadShiftById(database, token, snapshot.shiftId))
        require(current.staffId == snapshot.staffId)
        validateOrigin()
        // A stored request is returned unchanged, so requestOpenIdentity is not called and the
        // request never changes once written.
        if (current.backendOpenRequest != null) return current
        if (current.handedOver) throw IllegalStateException("已交班记录不能重新开班")
        // requestOpenIdentity runs before the transaction opens, and validateOrigin is checked
        // again after it returns.
        val openIdentity = requestOpenIdentity()
        // beginTime is the shift's original start in UTC, not the time of this call.
        val request = HandoverShiftOpenRequest(
            sourceShiftId = current.shiftId,
            deviceId = openIdentity.deviceId,
            deviceSn = openIdentity.deviceSn,
            empId = current.staffId,
            beginTime = CoreTimeManager.formatUtcDateTime(current.startAtMillis),
        )
        // This flag is set inside the transaction and read after it. If the transaction throws,
        // the ledger step is never reached.
        var changed = false
        validateOrigin()
        // Stores the open request on the persisted shift unless one is already there.
        val attachRequest: () -> PosShiftSessionSnapshot = {
            val dao = database.coreKeyValueDao()
            val records = ArrayList(loadShiftRecords(dao, token.shopId))
            val index = records.indexOfFirst { it.shiftId == snapshot.shiftId }
            val stored = requireNotNull(records.getOrNull(index))
            require(stored.staffId == snapshot.staffId)
            if (stored.backendOpenRequest != null) {
                // If another writer attached a request between the first read and this
                // transaction, that request is kept and returned.
                stored
            } else {
                val updated = stored.copy(backendOpenRequest = request)
                records[index] = updated
                saveShiftRecords(dao, records, token.shopId)
                changed = true
                updated
            }
        }
        val recovered = CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$token database=${System.identityHashCode(database)}",
        ) {
            database.runInTransaction(
                Callable {
                    validateOrigin()
                    attachRequest()
                },
            )
        }
        // The ledger advances only after commit, and only when this call wrote a request.
        if (changed) {
            HandoverDataChangeStore.ledger.advanceCommittedChange(shopId, HandoverDataChangeSource.SHIFT_SNAPSHOT)
        }
        return recovered
    }

    /**
     * Reads the cached list for the current scope token on the IO dispatcher; returns null when no
     * record has this shiftId.
     */
    suspend fun loadShiftById(shiftId: String): PosShiftSessionSnapshot? {
        return withContext(Dispatchers.IO) {
            loadShiftRecordsSnapshot().firstOrNull { it.shiftId == shiftId }
        }
    }

    /**
     * Reads straight from the given database, bypassing the cache. The scope is checked before and
     * after the read, so a shop switch during the read fails instead of returning another shop's
     * record.
     */
    internal fun loadShiftById(
        database: CoreRoomDatabase,
        expectedToken: ShopDataScopeToken,
        shiftId: String,
    ): PosShiftSessionSnapshot? {
        ShopDataScope.requireUnchanged(expectedToken)
        return loadShiftRecords(database.coreKeyValueDao(), expectedToken.shopId)
            .also { ShopDataScope.requireUnchanged(expectedToken) }
            .firstOrNull { it.shiftId == shiftId }
    }

    /**
     * Returns null when no staff member is current. Otherwise returns that staff member's open
     * shift with the latest startAtMillis, or null when every shift of theirs is handed over.
     */
    suspend fun loadCurrentShift(): PosShiftSessionSnapshot? {
        val currentStaff = PosStaffSession.loadCurrentStaff() ?: return null
        return withContext(Dispatchers.IO) {
            loadShiftRecordsSnapshot()
                .filter { it.staffId == currentStaff.id && !it.handedOver }
                .maxByOrNull { it.startAtMillis }
        }
    }

    /**
     * Sends the confirmed shift JSON plus cashPublicationId as a HANDOVER_CHANGED message. The
     * business key shift_cash_<shiftId>_<cashPublicationId> is distinct for each publication id.
     * The encode step uses up a snapshot sequence number.
     */
    internal suspend fun publishCashChanged(
        shift: PosShiftSessionSnapshot,
        cashPublicationId: String,
        token: ShopDataScopeToken,
    ) {
        require(shift.shopId == token.shopId)
        ShopDataScope.requireUnchanged(token)
        // coroutineContext can only be read in a suspend function, so it is captured here for the
        // plain lambda below. That lambda also runs inside the Room transaction and checks for
        // cancellation there.
        val execution = coroutineContext
        val origin = ShiftBusinessCommands.captureOrigin(token)
        val validateOrigin: () -> Unit = {
            execution.ensureActive()
            origin()
        }
        val shiftJson = JSON.parseObject(encodeConfirmedShift(shift, token, validateOrigin))
        shiftJson["cashPublicationId"] = cashPublicationId
        validateOrigin()
        val result = OrderSyncBridge.dispatchBusinessMessage(
            type = BusinessMessageType.HANDOVER_CHANGED,
            payload = shiftJson.toJSONString(),
            businessKey = "shift_cash_${shift.shiftId}_$cashPublicationId",
            shopId = token.shopId,
            scopeToken = token,
        )
        // A blank messageId makes the call fail with IllegalStateException.
        check(result.messageId.isNotBlank()) {
            "班次现金通知尚未保存 shiftId=${shift.shiftId}"
        }
    }

    /**
     * Publishes a shift as a HANDOVER_CHANGED message on the caller's behalf. Fails when this
     * device has no local sn, when encoding fails, or when the message gets no id.
     */
    suspend fun publishShiftSnapshot(
        shift: PosShiftSessionSnapshot,
        token: ShopDataScopeToken,
    ) {
        require(shift.shopId == token.shopId)
        ShopDataScope.requireUnchanged(token)
        // The local sn must be present even when the shift already has its own sourceSn.
        val publicationSourceSn = OrderSyncBridge.currentLocalSn()
        check(publicationSourceSn.isNotBlank()) {
            "班次通知缺少同步节点 shiftId=${shift.shiftId}"
        }
        // Only a blank sourceSn is filled in; a shift that already names its source keeps it.
        val publicationShift = shift.copy(
            sourceSn = shift.sourceSn.ifBlank {
                publicationSourceSn
            },
        )
        val execution = coroutineContext
        val origin = ShiftBusinessCommands.captureOrigin(token)
        val validateOrigin: () -> Unit = {
            execution.ensureActive()
            origin()
        }
        // Encoding runs on IO because it opens a database transaction and writes the sequence
        // counter.
        val json = withContext(Dispatchers.IO) {
            JSON.parseObject(encodeConfirmedShift(publicationShift, token, validateOrigin))
        }
        val handoverId = publicationShift.handoverId
        // Only a handed-over shift with a handoverId carries claimedPaymentIds. The ids are sorted
        // ascending, and payments with a null id are skipped; applyCloudShift sets this handoverId
        // on the listed payments.
        if (publicationShift.handedOver && handoverId != null) {
            json["claimedPaymentIds"] = withContext(Dispatchers.IO) {
                CoreDatabaseManager.database.orderPaymentDao()
                    .getByHandoverId(handoverId, token.shopId)
                    .asSequence()
                    .mapNotNull { it.id }
                    .sorted()
                    .toList()
                    .let { JSONArray(it as List<Any>) }
            }
        }
        // For shift "s1" started at 1000, the key is "shift_s1_1000_0_false" while it is open and
        // "shift_s1_1000_5000_true" after a handover at 5000. Repeated publications of the same
        // state share a key, while their snapshotVersion differs.
        val result = OrderSyncBridge.dispatchBusinessMessage(
            type = BusinessMessageType.HANDOVER_CHANGED,
            payload = json.toJSONString(),
            businessKey = buildString {
                append("shift_")
                append(publicationShift.shiftId)
                append("_")
                append(publicationShift.startAtMillis)
                append("_")
                append(publicationShift.handoverAtMillis)
                append("_")
                append(publicationShift.handedOver)
            },
            shopId = token.shopId,
            scopeToken = token,
        )
        check(result.messageId.isNotBlank()) {
            "班次通知尚未保存 shiftId=${shift.shiftId}"
        }
    }

    /**
     * Returns shifts overlapping the range with inclusive bounds, ordered by start time and then
     * shiftId, so the order is stable when start times are equal.
     */
    suspend fun loadIntersectingShifts(
        beginAtMillis: Long,
        endAtMillis: Long,
    ): List<PosShiftSessionSnapshot> = withContext(Dispatchers.IO) {
        // Reversed bounds are swapped, so (200, 100) behaves like (100, 200).
        val beginMillis = minOf(beginAtMillis, endAtMillis)
        val closeMillis = maxOf(beginAtMillis, endAtMillis)
        val now = System.currentTimeMillis()
        loadShiftRecordsSnapshot().filter { shift ->
            val shiftBegin = shift.startAtMillis
            // Open shifts count as running until now.
            val shiftClose = when {
                // A handed-over shift whose handoverAtMillis is 0 also counts as running until
                // now.
                shift.handedOver && shift.handoverAtMillis > 0L -> shift.handoverAtMillis
                else -> now
            }
            // For range 100..200, a shift from 150 handed over at 300 matches, and so does one
            // from 50 handed over at 100. A shift starting at 201 does not match.
            shiftBegin <= closeMillis && shiftClose >= beginMillis
        }.sortedWith(compareBy<PosShiftSessionSnapshot> { it.startAtMillis }.thenBy { it.shiftId })
    }

    /**
     * On the master, returns the staff member's open shift. If none exists, it creates one with a
     * fresh UUID shiftId and a backend open request, then publishes the result.
     */
    internal suspend fun ensureOnMaster(
        staffId: Long,
        sourceSn: String,
        sourceDeviceId: () -> Long,
        token: ShopDataScopeToken,
        session: ShiftExecutionSession,
        validateOrigin: () -> Unit,
    ): PosShiftSessionSnapshot {
        val execution = coroutineContext

        // Runs before each step that follows a possible wait, so cancellation, an origin change or
        // a failing requireMaster stops the work before it writes.
        fun validate() {
            execution.ensureActive()
            validateOrigin()
            ShiftBusinessCommands.requireMaster(token)
        }

        validate()
        val shift = withContext(Dispatchers.IO) {
            val database = CoreDatabaseManager.database

            // Returns the staff member's open shift; creates one only when an open request is given.
            fun existingOrCreate(
                openRequest: HandoverShiftOpenRequest?,
                startAtMillis: Long?,
            ): PosShiftSessionSnapshot? {
                var changed = false
                val validateInTransaction: () -> Unit = { validate() }
                // The lookup and any creation happen together inside one transaction.
                val findOrCreate: () -> PosShiftSessionSnapshot? = {
                    val dao = database.coreKeyValueDao()
                    val records = ArrayList(loadShiftRecords(dao, token.shopId))
                    val existing = records.lastOrNull {
                        // lastOrNull returns the last match in list order, and records created
                        // here are appended.
                        it.staffId == staffId &&
                            !it.handedOver
                    }
                    if (existing != null || openRequest == null || startAtMillis == null) {
                        // Without both an open request and a start time this is only a lookup;
                        // nothing is created.
                        existing
                    } else {
                        // staffName and staffRole are left blank on a shift created here.
                        val created = PosShiftSessionSnapshot(
                            shopId = token.shopId,
                            shiftId = openRequest.sourceShiftId,
                            staffId = staffId,
                            staffName = "",
                            staffRole = "",
                            startAtMillis = startAtMillis,
                            handoverAtMillis = 0L,
                            handedOver = false,
                            sourceSn = sourceSn,
                            handoverId = null,
                            totalPayment = null,
                            backendOpenRequest = openRequest,
                            backendOpenHandoverId = null,
                        )
                        records.add(created)
                        saveShiftRecords(dao, records, token.shopId)
                        changed = true
                        created
                    }
                }
                // Because the lookup is repeated inside the transaction, an open shift that
                // appeared after an earlier lookup is returned instead of a second one being
                // created.
                val result = CoreAppUpdateBusinessWork.track(
                    "shop-transaction token=$token database=${System.identityHashCode(database)}",
                ) {
                    database.runInTransaction(
                        Callable {
                            validateInTransaction()
                            findOrCreate()
                        },
                    )
                }
                if (changed) {
                    HandoverDataChangeStore.ledger.advanceCommittedChange(
                        token.shopId,
                        HandoverDataChangeSource.SHIFT_SNAPSHOT,
                    )
                }
                return result
            }

            // Every open shift of this staff member, read before any transaction, is passed to
            // recoverAcceptedShift, with validate run before each one.
            loadShiftRecords(database.coreKeyValueDao(), token.shopId)
                .filter {
                    it.staffId == staffId &&
                        !it.handedOver
                }
                .forEach { accepted ->
                    validate()
                    HandoverBusinessCommands.recoverAcceptedShift(database, accepted, token, session)
                }
            // The staff member must exist in this shop and be available; otherwise the call fails
            // with SHIFT_STAFF_MISSING or SHIFT_STAFF_UNAVAILABLE.
            val staff = requireNotNull(database.employeeUserDao().getById(staffId, token.shopId)) {
                "SHIFT_STAFF_MISSING"
            }
            require(staff.isAvailable) { "SHIFT_STAFF_UNAVAILABLE" }
            // An existing open shift is returned here without asking for a device id.
            existingOrCreate(null, null)?.let { return@withContext it }
            validate()
            // sourceDeviceId is only called when a shift may be created, and validate runs again
            // after it returns.
            val deviceId = sourceDeviceId()
            validate()
            // startedAt sets both startAtMillis and the request's UTC beginTime, so the two
            // describe the same instant.
            val startedAt = System.currentTimeMillis()
            val sourceShiftId = UUID.randomUUID().toString()
            val beginTime = CoreTimeManager.formatUtcDateTime(startedAt)
            // The result cannot be null here because both arguments are given. If an open shift
            // appeared meanwhile, that shift is returned and this UUID is discarded.
            requireNotNull(
                existingOrCreate(
                    HandoverShiftOpenRequest(
                        deviceId = deviceId,
                        empId = staffId,
                        sourceShiftId = sourceShiftId,
                        deviceSn = sourceSn,
                        beginTime = beginTime,
                    ),
                    startedAt,
                ),
            )
        }
        // The shift is already committed locally, so a publish failure is logged and the shift is
        // still returned; cancellation is rethrown.
        try {
            publishShiftSnapshot(shift, token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e(
                "PosShiftSession",
                "主机班次已提交，发布等待恢复 shift=${shift.toJsonObject()}",
                e,
            )
        }
        return shift
    }

    /**
     * A device without local authority stores the shift its master confirmed: the record replaces
     * the stored one of the same shift (or is appended), the cash values it carries are stored,
     * and a handed-over shift claims its payments for its handover. A snapshot version at or below
     * the one last applied for the shift under the same term changes nothing.
     */
    internal fun applyCloudShift(
        token: ShopDataScopeToken,
        guard: () -> Any?,
        shift: PosShiftSessionSnapshot,
        signedVersion: JSONObject,
        claimedPaymentIds: List<Long>,
        cash: JSONObject?,
    ) {
        // The term must be present and not blank; a missing sequence reads as 0.
        require(shift.shopId == token.shopId)
        val term = requireNotNull(signedVersion.getString("term")?.takeIf { it.isNotBlank() }) {
            "SHIFT_SNAPSHOT_VERSION_MISSING"
        }
        val sequence = signedVersion.getLongValue("sequence")
        val database = CoreDatabaseManager.database
        var changed = false
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$token database=${System.identityHashCode(database)}",
        ) {
            database.runInTransaction(
                Callable {
                    // guard runs first inside the transaction; if it throws, nothing is written
                    // and changed stays false.
                    guard()
                    val dao = database.coreKeyValueDao()
                    // Applied versions are tracked per shop and per shift, apart from the master's
                    // per-shop counter.
                    val versionKey = "pos.shift.cloud_version.${token.shopId}.${shift.shiftId}"
                    val applied = dao.getByKey(versionKey)?.value?.let { JSON.parseObject(it) }
                    // A different term always applies, even with a lower sequence. After A/5 is
                    // applied, B/1 is applied, while A/5 arriving again is skipped.
                    if (applied != null && applied.getString("term") == term &&
                        applied.getLongValue("sequence") >= sequence
                    ) return@Callable
                    // The incoming record replaces the whole stored entry of the same shiftId,
                    // including fields such as backendOpenHandoverId.
                    val records = ArrayList(loadShiftRecords(dao, token.shopId))
                    val index = records.indexOfFirst { it.shiftId == shift.shiftId }
                    if (index >= 0) records[index] = shift else records.add(shift)
                    saveShiftRecords(dao, records, token.shopId)
                    // Cash values arrive as strings; an absent or unparseable value leaves the
                    // stored amount as it is.
                    cash?.getString("reserve")?.toBigDecimalOrNull()?.let {
                        ShiftCashStore.saveAmount(dao, token.shopId, shift.shiftId, "pos.shift.cash_reserve.", it)
                    }
                    cash?.getString("modified")?.toBigDecimalOrNull()?.let {
                        ShiftCashStore.saveAmount(dao, token.shopId, shift.shiftId, "pos.shift.modified_handover_cash.", it)
                    }
                    val handoverId = shift.handoverId
                    // Payments are claimed only for a handed-over shift that has a handoverId and
                    // a non-empty id list.
                    if (shift.handedOver && handoverId != null && claimedPaymentIds.isNotEmpty()) {
                        database.orderPaymentDao().updateHandoverId(handoverId, token.shopId, claimedPaymentIds)
                    }
                    // The version is written last, in the same transaction, so it is never
                    // recorded for a shift whose write rolled back.
                    dao.insertOrReplace(
                        CoreKeyValueEntity(
                            versionKey,
                            JSONObject().apply {
                                put("term", term)
                                put("sequence", sequence)
                            }.toJSONString(),
                        ),
                    )
                    changed = true
                },
            )
        }
        // After commit, the cash memory cache is cleared and the ledger advances; neither happens
        // for a skipped version.
        if (changed) {
            ShiftCashStore.clearMemoryCache()
            HandoverDataChangeStore.ledger.advanceCommittedChange(token.shopId, HandoverDataChangeSource.SHIFT_SNAPSHOT)
        }
    }

    /**
     * Stores the backend's handover id for the shift's open on the stored record. Returns null
     * when the shift is not stored, otherwise the stored record as it is after the update.
     */
    internal suspend fun recordBackendOpenReceipt(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shift: PosShiftSessionSnapshot,
        remoteId: Long,
    ): PosShiftSessionSnapshot? = withContext(Dispatchers.IO) {
        var changed = false
        val validateScope: () -> Unit = { ShopDataScope.requireUnchanged(token) }
        val attachReceipt: () -> PosShiftSessionSnapshot? = {
            val dao = database.coreKeyValueDao()
            val records = ArrayList(loadShiftRecords(dao, token.shopId))
            val index = records.indexOfFirst { it.shiftId == shift.shiftId }
            if (index < 0) {
                null
            } else {
                val current = records[index]
                val updated = attachBackendHandoverId(current, remoteId)
                // A reference comparison works here because attachBackendHandoverId returns the
                // same instance when the id already matches; that case causes no write and no
                // ledger advance.
                if (updated !== current) {
                    records[index] = updated
                    saveShiftRecords(dao, records, token.shopId)
                    changed = true
                }
                updated
            }
        }
        val recorded = CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$token database=${System.identityHashCode(database)}",
        ) {
            database.runInTransaction(
                Callable {
                    validateScope()
                    attachReceipt()
                },
            )
        }
        if (changed) {
            HandoverDataChangeStore.ledger.advanceCommittedChange(
                token.shopId,
                HandoverDataChangeSource.SHIFT_SNAPSHOT,
            )
        }
        recorded
    }

    private fun attachBackendHandoverId(
        current: PosShiftSessionSnapshot,
        remoteId: Long,
    ): PosShiftSessionSnapshot {
        if (current.backendOpenHandoverId == remoteId) return current
        return current.copy(backendOpenHandoverId = remoteId)
    }

    /**
     * A missing key or an array that does not parse gives an empty list, and entries that fail to
     * parse are dropped. A caller that loads, changes and saves therefore writes an array without
     * those dropped entries.
     */
    internal fun loadShiftRecords(dao: CoreKeyValueDao, shopId: Long): List<PosShiftSessionSnapshot> {
        val raw = dao.getByKey(shiftRecordsKey(shopId))?.value ?: return emptyList()
        return runCatching {
            val array = JSON.parseArray(raw) ?: JSONArray()
            (0 until array.size).mapNotNull { index ->
                array.getJSONObject(index)?.toShiftSessionSnapshot()
            }
        }.getOrDefault(emptyList())
    }

    /**
     * The default token is captured at call time. The cache returns the list for that token and,
     * when it loads, reads through CoreDatabaseManager.database.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun loadShiftRecordsSnapshot(
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
    ): List<PosShiftSessionSnapshot> {
        return shiftRecordsCache.getOrLoad(
            token,
            { ShopDataScope.requireUnchanged(token) },
            {
                loadShiftRecords(CoreDatabaseManager.database.coreKeyValueDao(), token.shopId)
            },
        ) as List<PosShiftSessionSnapshot>
    }

    /**
     * Opens a transaction that writes nothing; it only checks origin, scope and that the master
     * term still equals the one captured before. It fails with MASTER_UNAVAILABLE or
     * MASTER_CHANGED.
     */
    fun prepareDatabaseSnapshotExport(
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ) {
        validateOrigin()
        ShopDataScope.requireUnchanged(token)
        val masterTerm = HandlerCompat.currentTerm?.invoke(token)?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
        // Fails when the master term changed since it was captured above.
        val validateMasterTerm: () -> Unit = {
            validateOrigin()
            ShopDataScope.requireUnchanged(token)
            val currentTerm = HandlerCompat.currentTerm?.invoke(token)?.takeIf { it.isNotBlank() }
                ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
            check(currentTerm == masterTerm) { "MASTER_CHANGED" }
        }
        val database = CoreDatabaseManager.database
        val prepare: () -> Unit = {
            validateMasterTerm()
        }
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$token database=${System.identityHashCode(database)}",
        ) {
            database.runInTransaction(
                Callable {
                    validateMasterTerm()
                    prepare()
                },
            )
        }
    }

    /**
     * Rewrites the shop's whole array in list order. The caller must pass the full list, because
     * any record left out is no longer stored.
     */
    internal fun saveShiftRecords(
        dao: CoreKeyValueDao,
        records: ArrayList<PosShiftSessionSnapshot>,
        shopId: Long,
    ) {
        val array = JSONArray()
        records.forEach { array.add(it.toJsonObject()) }
        dao.insertOrReplace(
            CoreKeyValueEntity(
                shiftRecordsKey(shopId),
                array.toJSONString(),
            ),
        )
    }

    /**
     * One key per shop holds all of that shop's shift records.
     */
    private fun shiftRecordsKey(shopId: Long): String {
        return "pos.shift_session_records.$shopId"
    }

}
