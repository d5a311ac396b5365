/*
 * Packs sync and recovery steps as function objects: the constructor captures every input and
 * invoke does the work. The steps are a socket file transfer, payment and shift bookkeeping in
 * key-value rows, a transactional reset, an inventory merge and master-data publication. Several
 * steps report to their caller through shared mutable holders rather than only through return
 * values. These holders are Ref objects, the failures list and callbacks. The inventory merge
 * validates every field before it writes anything. The publication step gathers stage failures and
 * throws them together at the end.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.sync.recovery.record
import com.selvero.xyxpos.sync.order.recordInTransaction
import com.selvero.xyxpos.sync.order.acceptedVersion
import com.selvero.xyxpos.core.data.goods.WindowCompat
import androidx.startup.StartupException
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryMode
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshotWarnings
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenRequest
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.MasterMemberRechargeStore
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.reset.BusinessDataResetDatabaseResult
import com.selvero.xyxpos.core.data.reset.BusinessDataResetResultLambda
import com.selvero.xyxpos.core.data.reset.BusinessDataResetScope
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopScopedDataManager
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.data.staff.StaffLoginMessageCodec
import com.selvero.xyxpos.core.data.sync.SyncIsolatedRecordsException
import com.selvero.xyxpos.core.log.CoreFlowTraceDiagnostic
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.PosApplicationAction
import com.selvero.xyxpos.sync.masterdata.MasterDataInventoryMergePolicy
import com.selvero.xyxpos.sync.masterdata.MasterDataInventoryMergePolicy.InventoryMergeKey
import com.selvero.xyxpos.sync.masterdata.MasterDataSettlementImpactPolicy
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncCodec
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncCodec.ImportedAdvertisementSnapshot
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncEnvelope
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode
import com.selvero.xyxpos.sync.pickup.PickupSyncAction
import com.selvero.xyxpos.core.log.RxJavaPlugins
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.math.BigDecimal
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Requests a snapshot file by token and writes exactly the expected number of bytes to [destination]. */
class BootstrapFileTransfer(
    private val socket: Socket,
    private val authorizedGeneration: Long,
    private val destination: File,
    private val token: String,
    private val touchConnection: () -> Unit,
    private val revokeActiveSocket: () -> Unit,
    private val authorizeAtUseBoundary: (Long, Long) -> Unit,
) : () -> Unit {

    /**
     * Runs the protocol in order: send the token, read an eight-byte length, then stream exactly
     * that many bytes. The three callbacks fire once per chunk read, not once per transfer.
     */
    override fun invoke() {
        // A 60 000 ms read timeout makes a stalled peer end the transfer with a
        // SocketTimeoutException instead of blocking forever.
        socket.soTimeout = 60_000
        // writeUTF sends a two-byte length and then modified UTF-8, so the peer must read the
        // token with readUTF. flush pushes it out before this side starts waiting for the reply.
        DataOutputStream(socket.getOutputStream()).apply { writeUTF(token); flush() }
        // Reuses an input that is already buffered; otherwise it wraps the input in a 64 KiB
        // buffer.
        val buffered = socket.getInputStream().let { input ->
            if (input is BufferedInputStream) input else BufferedInputStream(input, 65_536)
        }
        val input = DataInputStream(buffered)
        // readLong consumes eight big-endian bytes and throws EOFException if the peer closes
        // first.
        val length = input.readLong()
        // The announced length must equal authorizedGeneration exactly. This throws before the
        // destination stream is opened, so an existing file is left untouched.
        if (length != authorizedGeneration) throw IllegalArgumentException("快照文件长度不一致")
        var copied = 0L
        // use closes the output on success and on any exception, so a partial file can remain on
        // disk when a read fails midway.
        BufferedOutputStream(destination.outputStream(), 65_536).use { output ->
            val buffer = ByteArray(65_536)
            while (copied < length) {
                touchConnection()
                // Caps each read at the bytes still owed, so the stream is never read past the
                // file. For length 100000 the first read asks for up to 65536 and the next for up
                // to 34464.
                val next = input.read(buffer, 0, minOf(buffer.size.toLong(), length - copied).toInt())
                // read returns -1 at end of stream. It cannot return 0 here because the requested
                // count is always positive while copied < length, so this check catches a peer
                // that disconnects early.
                check(next > 0) { "快照文件提前断开 received=$copied expected=$length" }
                // Called after each successful read and before that chunk is written.
                revokeActiveSocket()
                output.write(buffer, 0, next)
                copied += next
                // Receives the running total and the expected total after every chunk. In the
                // 100000 example, if each read fills its request, it sees 65536 and then 100000.
                authorizeAtUseBoundary(copied, length)
            }
        }
    }
}

/** Stores a master member recharge payment under its payment key and its recharge command key. */
class MasterRechargePaymentRecord(
    private val result: RemotePaymentResult,
    private val channel: OrderPaymentChannelSnapshot,
    private val token: ShopDataScopeToken,
    private val paymentDatabase: CoreRoomDatabase,
    private val input: JSONObject,
    private val database: CoreRoomDatabase,
    private val paymentId: Long,
) : () -> Unit {

    /**
     * Writes the payment into paymentDatabase through record first. It then stores one JSON
     * document in database under two keys, so a lookup by payment ID or by recharge command ID
     * returns the same input, request fingerprint and encoded result.
     */
    override fun invoke() {
        record(result, channel, token, paymentDatabase)
        val record = JSONObject().put("input", input)
            .put("request", MasterMemberRechargeStore.fingerprint(input))
            .put("payment", PayStatus.encodeResult(result))
        database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(MasterMemberRechargeStore.paymentKey(paymentId, token), record.toString()),
        )
        // org.json getString throws JSONException when rechargeCommandId is missing or null.
        val commandId = input.getString("rechargeCommandId")
        database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity("master_recharge_command:v1:${token.shopId}:$commandId", record.toString()),
        )
    }
}

/** Runs the business data reset for all devices inside one database transaction. */
class ResetAllDevicesTransaction(
    private val requestedAt: Long,
    private val database: CoreRoomDatabase,
    private val scope: BusinessDataResetScope,
    private val token: ShopDataScopeToken,
    private val operationId: String,
    private val sourceDeviceId: String,
    private val resultHolder: Ref.ObjectRef<Any?>,
) : () -> BusinessDataResetDatabaseResult {

    /**
     * All reset work happens inside BusinessDataResetResultLambda. Running it through
     * runInTransaction means its database changes commit together, or roll back together if it
     * throws.
     */
    override fun invoke(): BusinessDataResetDatabaseResult =
        database.runInTransaction(
            BusinessDataResetResultLambda(requestedAt, database, scope, token, operationId, sourceDeviceId, resultHolder),
        )
}

/** Returns the staff member's active shift, opening and saving a new one when a handover request is given. */
class ShiftSessionOpen(
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
    private val staffId: Long,
    private val request: HandoverShiftOpenRequest?,
    private val openedAt: Long?,
    private val deviceId: String,
    private val created: Ref.BooleanRef,
) : () -> PosShiftSessionSnapshot? {

    /**
     * Finds the staff member's active shift among the shop's stored records. An existing shift is
     * returned unchanged; a missing one is created only when a handover request is present. The
     * created flag tells the caller which path ran.
     */
    override fun invoke(): PosShiftSessionSnapshot? {
        val dao = database.coreKeyValueDao()
        val shopId = token.shopId
        val records = PosShiftSession.loadShiftRecords(dao, shopId).toMutableList()
        val active = StaffLoginMessageCodec.selectActiveStaffShift(staffId, records)
        // index is -1 when no stored record carries the active shift's ID, which sends control to
        // the creation branch.
        val index = records.indexOfFirst { it.shiftId == active?.shiftId }
        val shift = if (index >= 0) {
            records[index]
        } else {
            // Without a request there is nothing to open, so the caller gets null and no records
            // are saved.
            if (request == null) return null
            val staff = database.employeeUserDao().getById(staffId, shopId)
                ?: throw IllegalArgumentException("SHIFT_STAFF_MISSING")
            require(staff.isAvailable()) { "SHIFT_STAFF_UNAVAILABLE" }
            // Picks the first usable label. A blank name falls through to nickname, a blank
            // nickname to username, and a null username gives an empty string. For name "  " and
            // nickname "A1" the result is "A1".
            val displayName = staff.name?.takeIf { it.isNotBlank() }
                ?: staff.nickname?.takeIf { it.isNotBlank() }
                ?: staff.username
                ?: ""
            val roleName = staff.roleName ?: staff.roleCode ?: ""
            // The new shift takes its ID from request.sourceShiftId. openedAt must be non-null
            // here, or requireNotNull throws before anything is saved.
            PosShiftSessionSnapshot(
                shopId, request.sourceShiftId, staffId, displayName, roleName,
                requireNotNull(openedAt), 0L, false, deviceId, null, null, request, null,
            )
        }
        // Only a newly built shift is appended and the whole list rewritten. An existing shift
        // leaves storage and the created flag untouched.
        if (index < 0) {
            records.add(shift)
            PosShiftSession.saveShiftRecords(dao, records, shopId)
            created.element = true
        }
        return shift
    }
}

/** Validates one master inventory snapshot and merges it with the local row of the same target. */
class InventoryTargetMerge(
    private val database: CoreRoomDatabase,
    private val remote: GoodsInventoryEntity,
    private val warnings: GoodsInventorySnapshotWarnings,
    private val dirtyTargets: Set<String>,
    private val shopId: Long,
    private val master: GoodsInventoryWriteAuthority.ServingMaster,
    private val afterMerge: () -> Unit,
) : () -> Unit {

    /**
     * Validates the single remote row against strict field rules, then decides between it and the
     * local row and writes the winner, clearing that spec's dirty marker. afterMerge runs whenever
     * no exception is thrown, even when nothing is written.
     */
    override fun invoke() {
        // Fails fast if the active shop no longer matches shopId, before any row is read.
        ShopDataScope.requireUnchanged(shopId)
        val local = database.goodsInventoryDao().getBySpecId(remote.targetId, remote.specId, shopId, remote.targetType)
        val localRows = listOfNotNull(local)
        // warnings.applyTo also receives the local row, so the transferred snapshot can depend on
        // current local values. remoteRows always holds one row and localRows at most one.
        val remoteRows = listOf(warnings.applyTo(remote, local))
        // The key is type:targetId:specId, and the same string is rebuilt later when looking up
        // the version for the existing row.
        val acceptedVersions = mapOf(
            "${remote.targetType}:${remote.targetId}:${remote.specId}" to
                acceptedVersion(
                    database, shopId, remote.targetType, remote.targetId, remote.specId, master,
                ),
        )
        require(shopId > 0L) { "库存主数据缺少有效店铺" }

        val transfers = remoteRows.map { MasterDataInventoryMergePolicy.snapshotForTransfer(it) }
        val unlimited = MasterDataInventoryMergePolicy.UNLIMITED_COUNT
        for (row in transfers) {
            // Each check below throws on the first bad field, so a single invalid value rejects
            // the whole snapshot before any write.
            require(row.warningPercent in 1..100) { "库存主数据预警比例无效" }
            require(row.deptId == shopId) { "库存主数据店铺不匹配" }
            require(GoodsInventoryTargetType.entries.any { it.value == row.targetType }) { "库存主数据目标类型无效" }
            require(row.targetId > 0L && row.specId >= 0L) { "库存主数据目标无效" }
            // A null version counts as 0 and is rejected, so every accepted row carries a positive
            // version.
            require((row.version ?: 0) > 0) { "库存主数据缺少单调版本" }
            val count = requireNotNull(row.count) { "库存主数据缺少设置数量" }
            // compareTo is used instead of equals because BigDecimal equals also compares scale,
            // which makes 5.0 and 5.00 unequal. count must be the unlimited sentinel or zero or
            // more.
            require(count.compareTo(unlimited) == 0 || count >= BigDecimal.ZERO) { "库存主数据设置数量无效" }
            val mode = checkNotNull(GoodsInventoryMode.fromValue(row.inventoryMode)) { "库存主数据模式无效" }
            val deductCount = row.deductCount
            require(deductCount == null || deductCount >= BigDecimal.ZERO) { "库存主数据扣减数量无效" }
            val remainToday = requireNotNull(row.remainToday) { "库存主数据缺少剩余数量" }
            // Remaining stock follows the count. An unlimited count needs an unlimited remainder;
            // otherwise the remainder must be zero or more.
            require(
                if (count.compareTo(unlimited) == 0) {
                    remainToday.compareTo(unlimited) == 0
                } else {
                    remainToday >= BigDecimal.ZERO
                },
            ) { "库存主数据剩余数量无效" }
            val dailyLimit = row.dailyLimit
            require(dailyLimit == null || dailyLimit >= BigDecimal.ZERO) { "库存主数据周期上限无效" }
            // An unlimited row is valid only in TOTAL mode with no deduction. A null deductCount
            // passes, and so does 0.00, because signum ignores scale.
            if (count.compareTo(unlimited) == 0) {
                require(
                    mode == GoodsInventoryMode.TOTAL &&
                        remainToday.compareTo(unlimited) == 0 &&
                        (deductCount == null || deductCount.signum() == 0),
                ) { "无限库存主数据字段不一致" }
            } else {
                // Mode ordinals: total, periodic, combined.
                when (mode.ordinal) {
                    0 -> {
                        requireNotNull(deductCount) { "总量库存主数据缺少累计扣减" }
                        // For count 10 and deductCount 3, remainToday must equal 7 after
                        // normalize, and neither figure may exceed 10.
                        require(deductCount <= count && remainToday <= count) { "总量库存主数据超出设置数量" }
                        require(
                            GoodsInventoryQuantity.normalize(count.subtract(deductCount)).compareTo(remainToday) == 0,
                        ) { "总量库存主数据累计扣减与余额不一致" }
                    }
                    1 -> {
                        // Periodic rows need a cycle limit, and the remaining amount may not
                        // exceed it.
                        requireNotNull(dailyLimit) { "周期库存主数据缺少周期上限" }
                        require(remainToday <= dailyLimit) { "周期库存主数据余额超限" }
                    }
                    2 -> {
                        requireNotNull(deductCount) { "组合库存主数据缺少累计扣减" }
                        requireNotNull(dailyLimit) { "组合库存主数据缺少周期上限" }
                        // Combined rows check the deduction against count but the remaining amount
                        // against the cycle limit, without tying the two together.
                        require(deductCount <= count && remainToday <= dailyLimit) { "组合库存主数据余额超限" }
                    }
                    else -> throw StartupException(false)
                }
            }
        }

        val keys = transfers.map { InventoryMergeKey(it.deptId, it.targetId, it.specId, it.targetType) }
        require(keys.distinct().size == transfers.size) { "库存主数据包含重复复合主键" }
        val localByKey = localRows.associateBy { InventoryMergeKey(it.deptId, it.targetId, it.specId, it.targetType) }
        // A row with no local counterpart is taken as is. The dirty test below looks up type_id
        // without specId, so it gives the same answer for every spec of one target.
        val merged = transfers.mapNotNull { incoming ->
            val existing = localByKey[InventoryMergeKey(incoming.deptId, incoming.targetId, incoming.specId, incoming.targetType)]
                ?: return@mapNotNull incoming
            require(existing.deptId == shopId) { "本机库存包含跨店复合主键" }
            // A missing accepted version defaults to 0.
            val acceptedVersion = acceptedVersions["${existing.targetType}:${existing.targetId}:${existing.specId}"] ?: 0
            val incomingVersion = requireNotNull(incoming.version)
            // sameContent compares every stored field except names and version. Quantities go
            // through hasSameQuantity, and modes are normalized before they are compared.
            val sameContent = existing.targetType == incoming.targetType &&
                existing.targetId == incoming.targetId &&
                existing.specId == incoming.specId &&
                existing.isSpec == incoming.isSpec &&
                MasterDataInventoryMergePolicy.hasSameQuantity(existing.count, incoming.count) &&
                MasterDataInventoryMergePolicy.hasSameQuantity(existing.deductCount, incoming.deductCount) &&
                MasterDataInventoryMergePolicy.hasSameQuantity(existing.remainToday, incoming.remainToday) &&
                MasterDataInventoryMergePolicy.normalizeInventoryMode(existing).inventoryMode ==
                MasterDataInventoryMergePolicy.normalizeInventoryMode(incoming).inventoryMode &&
                MasterDataInventoryMergePolicy.hasSameQuantity(existing.dailyLimit, incoming.dailyLimit) &&
                existing.warningEnabled == incoming.warningEnabled &&
                existing.warningPercent == incoming.warningPercent
            // Decision ordinals: take remote, keep local with remote names, keep local, invalid version.
            when (
                WindowCompat.decideRemoteInventorySnapshot(
                    true,
                    acceptedVersion,
                    incomingVersion,
                    "${existing.targetType}_${existing.targetId}" in dirtyTargets,
                    sameContent,
                ).ordinal
            ) {
                // Ordinal 0 replaces the local row with the incoming one.
                0 -> incoming
                // Ordinal 1 keeps local quantities but adopts the incoming names. If the names
                // already match, the copy equals existing and takeIf drops it, so nothing is
                // written.
                1 -> existing.copy(goodsName = incoming.goodsName, specName = incoming.specName)
                    .takeIf { it != existing }
                // Ordinal 2 keeps the local row and skips the write.
                2 -> null
                3 -> throw IllegalStateException("主机库存快照版本无效")
                else -> throw StartupException(false)
            }
        }

        // singleOrNull yields null when nothing survived the decision, which skips every write
        // below.
        val accepted = merged.singleOrNull()
        if (accepted != null) {
            database.goodsInventoryDao().insertAll(listOf(accepted))
            // recordInTransaction runs right after the insert, with the same database and master.
            recordInTransaction(database, accepted, master)
            // The dirty marker is keyed down to specId and is deleted only if present. The delete
            // passes the value just read as well as the key.
            val dirtyKey = "goods.inventory.dirty.v1:$shopId:${accepted.targetType}:${accepted.targetId}:${accepted.specId}"
            val dirty = database.coreKeyValueDao().getByKey(dirtyKey)
            if (dirty != null) {
                database.coreKeyValueDao().deleteByKeyAndValue(dirtyKey, dirty.value)
            }
            CoreLogger.i(
                "MasterDataSyncCodec",
                "master data inventory target merged shopId=$shopId before=$local after=$accepted",
            )
        }
        // Reached on every path without an exception, including when no row was accepted.
        afterMerge()
    }
}

/** Publishes imported master data to caches and listeners, collecting failures per stage. */
class MasterDataPublication(
    private val token: ShopDataScopeToken,
    private val failures: ArrayList<Exception>,
    private val changedTables: LinkedHashSet<String>,
    private val advertisement: Ref.ObjectRef<ImportedAdvertisementSnapshot?>,
    private val envelope: MasterDataSyncEnvelope,
    private val database: CoreRoomDatabase,
    private val importedAt: Long,
) : () -> Unit {

    /**
     * Runs the stages in a fixed order: caches, advertisements, settlement notice, then
     * master-data notice. The stages handled here record their exception in failures rather than
     * stopping later stages. Everything collected is thrown at the end.
     */
    override fun invoke() {
        ShopDataScope.requireUnchanged(token)
        // When earlier import steps already failed, the codec's cache publication is skipped. Only
        // the caches for changed tables are refreshed directly, and with no changed tables nothing
        // is refreshed.
        if (failures.isNotEmpty()) {
            if (changedTables.isNotEmpty()) {
                try {
                    // Scope checks on both sides of the refresh catch a shop switch that happens
                    // during it. Unless it is a CancellationException, that failure lands in the
                    // catch below like any other.
                    ShopDataScope.requireUnchanged(token)
                    ShopScopedDataManager.refreshMasterDataCachesForTables(changedTables, database)
                    ShopDataScope.requireUnchanged(token)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failures.add(e)
                    RxJavaPlugins.diagnosticOrNull(
                        "master_data_publication_partial_cache",
                        CoreFlowTraceDiagnostic("partial_cache", envelope, e),
                    )
                }
            }
        } else {
            MasterDataSyncCodec.publish(token, failures, envelope, "cache", PickupSyncAction(envelope, 10, database))
        }
        // Advertisements are published only when every advertisement table changed and a snapshot
        // was captured. A partial change skips this stage.
        if (MasterDataSyncCodec.ADVERTISEMENT_TABLE_NAMES.all { it in changedTables }) {
            val snapshot = advertisement.element
            if (snapshot != null) {
                MasterDataSyncCodec.publish(
                    token,
                    failures,
                    envelope,
                    "advertisement",
                    PosApplicationAction(database, snapshot, importedAt, 17),
                )
            }
        }
        if (changedTables.isNotEmpty()) {
            // Settlement listeners are told only when the changed tables affect settlement
            // configuration.
            if (MasterDataSettlementImpactPolicy.affectsSettlementConfig(changedTables)) {
                try {
                    ShopDataScope.requireUnchanged(token)
                    OrderSyncBridge.notifySettlementConfigChanged()
                    ShopDataScope.requireUnchanged(token)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failures.add(e)
                    RxJavaPlugins.diagnosticOrNull(
                        "master_data_publication_settlement_notice",
                        CoreFlowTraceDiagnostic("settlement_notice", envelope, e),
                    )
                }
            }
            // Any mode other than SETTLEMENT_CONFIG_ONLY also notifies master-data listeners.
            if (envelope.syncMode != MasterDataSyncMode.SETTLEMENT_CONFIG_ONLY) {
                try {
                    ShopDataScope.requireUnchanged(token)
                    OrderSyncBridge.notifyMasterDataImported()
                    ShopDataScope.requireUnchanged(token)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failures.add(e)
                    RxJavaPlugins.diagnosticOrNull(
                        "master_data_publication_master_notice",
                        CoreFlowTraceDiagnostic("master_notice", envelope, e),
                    )
                }
            }
        }
        // With no failures the call returns normally.
        if (failures.isEmpty()) return
        // The first failure becomes the cause and the rest are added as suppressed. With three
        // failures the message reports count=3 and two are suppressed.
        val error = SyncIsolatedRecordsException("同步存在未完成的独立记录 count=${failures.size}", failures.first())
        for (suppressed in failures.drop(1)) {
            error.addSuppressed(suppressed)
        }
        throw error
    }
}
