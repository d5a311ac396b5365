/*
 * Moves a full copy of the shop database from the master POS to a replica, using sync control
 * messages plus a one-time TCP port for the file itself. On the replica, request registers a
 * Pending entry and sends a "request" carrying its completed version or an export digest. It waits
 * for the "offer", imports the file, and returns a Receipt whose complete() records and publishes
 * the result. On the master, receive routes "request" to serve, which takes a reference-counted
 * snapshot shared per origin and version, then answers "unchanged" or streams the file from a
 * background coroutine; "imported" is confirmed and acknowledged. State is shared through maps
 * keyed by request id, a per-peer serving set and snapshotPublicationLock.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.sync.Mutex
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncDeviceCapability
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.core.Preconditions
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Database snapshot transfer between sync peers.
 */

internal object DatabaseBootstrapExchange {
    private data class ServingScope(
        val peer: String,
        val token: ShopDataScopeToken,
        val manager: MasterSlaveSyncManager,
        val authority: String,
    )

    private data class VerifiedSnapshotOffer(
        val version: DatabaseSnapshotVersion,
        val coveredEvents: List<String>,
        val chunkSha256: String,
        val exchangeNonce: String,
        val databaseDigest: String,
        val offeredToken: ShopDataScopeToken,
        val validateOrigin: () -> Unit,
    )

    /**
     * Result of a successful replica import, carrying the revision and covered events captured
     * before the request; nothing is recorded locally until complete() runs.
     */
    internal data class Receipt(
        val version: DatabaseSnapshotVersion,
        val localRevision: Long,
        val localCoveredEvents: List<SnapshotCoveredEvent>,
        val master: String,
        val session: String,
        val token: ShopDataScopeToken,
        val validateOrigin: () -> Unit,
    ) {
        /**
         * Runs the steps in a fixed order: it writes the completed-version marker in a Room
         * transaction, publishes readiness to the master, schedules cleanup, confirms the initial
         * import, and only then prunes images. Origin and token checks sit between the steps, so a
         * failure stops the chain at that point.
         */
        suspend fun complete() {
            val database = CoreDatabaseManager.database
            val context = coroutineContext
            // Combines cancellation of the calling coroutine with origin validation, so either one
            // aborts the import before the marker is written.
            val checkActive = {
                context.ensureActive()
                validateOrigin()
            }
            checkActive()
            ShopDataScope.requirePublishedBinding(token)
            checkActive()
            val roomDatabase = CoreDatabaseManager.database
            // Taken from the same Room instance that opens the transaction below, so the execSQL
            // in recordImportedSnapshot joins that transaction.
            val writableDatabase = roomDatabase.openHelper.writableDatabase
            // Records the imported snapshot boundary inside the shop transaction.
            val recordImport = {
                recordImportedSnapshot(writableDatabase, token, version, localRevision)
            }
            // The label includes the identity hash of the database object, which tells apart work
            // done on different database instances for the same token.
            CoreAppUpdateBusinessWork.track(
                "shop-transaction token=$token database=${System.identityHashCode(roomDatabase)}",
            ) {
                // Checking inside the transaction means a cancellation or origin change at this
                // point throws out of runInTransaction and rolls back the marker write.
                roomDatabase.runInTransaction {
                    checkActive()
                    recordImport()
                }
            }
            // The guard lambda rechecks the origin and that the shop token is unchanged before
            // readiness is published to the master.
            val readyTask =
                ReplicaSnapshotDelivery.publishReady(master, token, localCoveredEvents, session) {
                    validateOrigin()
                    ShopDataScope.requireUnchanged(token)
                }
            SnapshotDeliveryCleanup.schedule(
                database,
                master,
                token,
                localCoveredEvents,
                session,
                readyTask.let { ReplicaSnapshotDelivery.authorityKey },
                validateOrigin,
            ) { listOf(master) }
            // checkNotNull throws when the application context was never prepared; the guard again
            // requires the origin and token to be unchanged.
            InitialDataImportStore.completeConfirmed(
                checkNotNull(CoreDatabaseManager.applicationContext),
                token.shopId,
                "version=$version localRevision=$localRevision localCoveredEvents=$localCoveredEvents " +
                    "master=$master session=$session token=$token",
            ) {
                validateOrigin()
                ShopDataScope.requireUnchanged(token)
            }
            pruneAndEnqueueImages(token)
        }
    }

    /**
     * Master-side record of an offer, kept in prepared until the replica reports "imported";
     * createdAt drives the ten-minute expiry in serve, and coveredEvents is what gets confirmed to
     * ReplicaSnapshotDelivery.
     */
    internal data class Prepared(
        val peer: String,
        val token: ShopDataScopeToken,
        val manager: MasterSlaveSyncManager,
        val validateOrigin: () -> Unit,
        val version: DatabaseSnapshotVersion,
        val createdAt: Long,
        val coveredEvents: List<SnapshotCoveredEvent>,
    )

    /**
     * Thrown when the master's database version moved while the file was being exported; being
     * retryable, serve sends it with retryable set to true.
     */
    internal class SnapshotChangedException :
        RetryableSnapshotException(
            "主 POS 数据在文件传输期间变化，需要重新获取完整快照",
        )

    /**
     * serve decides the "retryable" flag from this type, and request rethrows a retryable offer
     * error as this type, so callers can tell transient failures from final ones.
     */
    internal open class RetryableSnapshotException(
        message: String,
        cause: Throwable? = null,
    ) : IllegalStateException(message, cause)

    /**
     * Replica side: in-flight requests by id, completed by the matching "offer" and "imported-ack"
     * messages.
     */
    private val pending = ConcurrentHashMap<String, Pending>()
    /**
     * Master side: offers waiting for the replica's "imported" message, by request id.
     */
    private val prepared = ConcurrentHashMap<String, Prepared>()
    /**
     * Serial numbers of peers that currently have a snapshot being prepared or transferred; it
     * allows one at a time per peer.
     */
    private val serving = ConcurrentHashMap.newKeySet<String>()
    /**
     * Guards snapshotPreparations, each preparation's snapshots map and operations count, and each
     * SharedSnapshot's users count.
     */
    private val snapshotPublicationLock = Any()
    /**
     * A plain LinkedHashMap, so every access goes through snapshotPublicationLock.
     */
    private val snapshotPreparations =
        LinkedHashMap<SnapshotOrigin, SnapshotPreparation>()
    /**
     * At most two snapshot files are streamed at the same time, across all peers.
     */
    private val transferSlots = Semaphore(2)
    /**
     * Null while no import is running; request sets an "importing" message before sending and
     * clears it in its finally block.
     */
    private val mutableProgress = kotlinx.coroutines.flow.MutableStateFlow<DatabaseBootstrapProgress?>(
        null,
    )
    val progress: StateFlow<DatabaseBootstrapProgress?> =
        mutableProgress.asStateFlow()
    /**
     * Path of the directory already swept of leftover files, so the sweep runs once per path in
     * this process.
     */
    private var cleanedDirectory: String? = null

    /**
     * Key for sharing snapshots. A change in master identity, protocol version or HMAC key id
     * yields a separate preparation, so snapshots are never reused across them.
     */
    private data class SnapshotOrigin(
        val token: ShopDataScopeToken,
        val manager: MasterSlaveSyncManager,
        val masterIdentity: String,
        val businessProtocolVersion: Int,
        val businessHmacKeyId: String?,
    )

    /**
     * users starts at 1 for the caller that exported the file; each reuse adds one, and
     * unpinSnapshot hands back the file for deletion when the count reaches zero.
     */
    private class SharedSnapshot(
        val preparation: SnapshotPreparation,
        val database: File,
        val version: DatabaseSnapshotVersion,
        val fingerprint: String,
    ) {
        var users = 1
    }

    /**
     * The mutex lets only one export run per origin. operations counts acquireSnapshot calls that
     * are still running, so the preparation is not dropped while a call waits on the mutex.
     */
    private class SnapshotPreparation(
        val origin: SnapshotOrigin,
    ) {
        val snapshots = LinkedHashMap<DatabaseSnapshotVersion, SharedSnapshot>()
        val mutex = Mutex()
        var operations = 0
    }

    /**
     * Replica-side wait state; peer and token must match the incoming message before either
     * deferred is completed.
     */
    private data class Pending(
        val peer: String,
        val token: ShopDataScopeToken,
        val ensureCurrent: () -> Unit,
        val offer: CompletableDeferred<JSONObject>,
        val imported: CompletableDeferred<JSONObject>,
    )

    /**
     * Returns a pinned snapshot of the local database for the given master identity,
     * sharing an already exported file when the database version has not changed.
     */
    private suspend fun acquireSnapshot(
        token: ShopDataScopeToken,
        manager: MasterSlaveSyncManager,
        masterIdentity: String,
        checkActive: () -> Unit,
    ): SharedSnapshot {
        /**
         * Captured so the ensureCurrent lambda can check cancellation from non-suspending code
         * paths.
         */
        val context = coroutineContext
        checkActive()
        ShopDataScope.requirePublishedBinding(token)
        /**
         * The local device must be host of the token's shop, and masterIdentity must equal
         * "sn:masterSinceMillis"; for sn X and masterSinceMillis 5 that is "X:5".
         */
        val localProfile = checkNotNull(manager.latestRoleDecision?.localProfile)
        check(
            localProfile.shopId == token.shopId && localProfile.isHost == true &&
                masterIdentity == "${localProfile.sn}:${localProfile.masterSinceMillis}",
        )
        val origin = SnapshotOrigin(
            token,
            manager,
            masterIdentity,
            localProfile.businessProtocolVersion,
            localProfile.businessHmacKeyId,
        )
        /**
         * Rechecks that the role decision still matches the origin captured at the start,
         * including protocol version and HMAC key id; it is run between each costly step.
         */
        val ensureCurrent = {
            context.ensureActive()
            checkActive()
            ShopDataScope.requirePublishedBinding(token)
            val current = manager.latestRoleDecision?.localProfile
            check(
                current != null && current.shopId == localProfile.shopId && current.isHost == true &&
                    "${current.sn}:${current.masterSinceMillis}" == origin.masterIdentity &&
                    current.businessProtocolVersion == origin.businessProtocolVersion &&
                    current.businessHmacKeyId == origin.businessHmacKeyId,
            )
        }
        ensureCurrent()
        /**
         * operations is raised under the lock before suspending on the mutex, so a concurrent
         * unpin cannot forget this preparation in the meantime.
         */
        val preparation = synchronized(snapshotPublicationLock) {
            val preparation = snapshotPreparations.getOrPut(origin) { SnapshotPreparation(origin) }
            preparation.operations++
            preparation
        }
        // File that has to be removed once this call is done with it.
        var pendingDelete: File? = null
        try {
            // While one caller exports, others for the same origin wait here; afterwards they find
            // the published snapshot for an unchanged version and reuse it.
            return preparation.mutex.withLock {
                ensureCurrent()
                val version = XLog.current(token, masterIdentity, ensureCurrent)
                val existing = synchronized(snapshotPublicationLock) {
                    // The existing snapshot is pinned under the lock before it is checked, so
                    // another caller's unpin cannot delete its file mid-check.
                    preparation.snapshots[version]?.also { it.users++ }
                }
                if (existing != null) {
                    try {
                        check(existing.database.isFile)
                        ensureCurrent()
                    } catch (e: Throwable) {
                        // Releases the pin just taken; if that was the last user, the returned
                        // file is deleted in the finally block.
                        pendingDelete = unpinSnapshot(existing)
                        throw e
                    }
                    existing
                } else {
                    // The random name fits the cleanup pattern in directory(), so a file left by a
                    // crash is removed on the next sweep.
                    val file = File(directory(), "send-${UUID.randomUUID()}.db")
                    pendingDelete = file
                    PosShiftSession.prepareDatabaseSnapshotExport(token, ensureCurrent)
                    ensureCurrent()
                    InitialOrderDatabaseSnapshot.export(file, token, ensureCurrent)
                    // Writes during the export would make the file disagree with the version read
                    // before it, so a changed version discards the file and throws a retryable
                    // error.
                    if (XLog.current(token, masterIdentity, ensureCurrent) != version) {
                        throw SnapshotChangedException()
                    }
                    // The file must hold between 1 byte and 512 MiB (536870912 = 512 × 1024 ×
                    // 1024).
                    require(file.length() in 1L..536870912L)
                    val fingerprint = Preconditions.digest(file)
                    ensureCurrent()
                    // The new snapshot starts with one user, this caller; publishing it into the
                    // map lets later callers for the same version share it.
                    val snapshot = SharedSnapshot(preparation, file, version, fingerprint)
                    synchronized(snapshotPublicationLock) {
                        preparation.snapshots[version] = snapshot
                    }
                    try {
                        ensureCurrent()
                    } catch (e: Throwable) {
                        // The snapshot is already published, so unpinning removes it from the map
                        // as well as releasing this caller's pin.
                        pendingDelete = unpinSnapshot(snapshot)
                        throw e
                    }
                    // Ownership of the file passes to the caller, who must unpin the snapshot when
                    // done.
                    pendingDelete = null
                    snapshot
                }
            }
        } finally {
            // Drops the preparation once no calls and no snapshots remain; the file deletion
            // itself happens after the lock is released.
            synchronized(snapshotPublicationLock) {
                preparation.operations--
                forgetPreparationIfUnused(preparation)
            }
            pendingDelete?.delete()
        }
    }

    // Must be called while holding snapshotPublicationLock.
    private fun forgetPreparationIfUnused(preparation: SnapshotPreparation) {
        val origin = preparation.origin
        if (preparation.operations == 0 && preparation.snapshots.isEmpty()) {
            // The identity check keeps a newer preparation registered under an equal origin from
            // being removed.
            if (snapshotPreparations[origin] === preparation) {
                snapshotPreparations.remove(origin)
            }
        }
    }

    /** Releases one user of the snapshot and returns its file when nobody uses it anymore. */
    private fun unpinSnapshot(snapshot: SharedSnapshot): File? = synchronized(snapshotPublicationLock) {
        // A release without a matching pin fails here instead of driving the count below zero.
        check(snapshot.users > 0)
        snapshot.users--
        if (snapshot.users == 0) {
            val preparation = snapshot.preparation
            // Removes the map entry only if it still points at this snapshot, leaving a newer one
            // for the same version in place.
            if (preparation.snapshots[snapshot.version] === snapshot) {
                preparation.snapshots.remove(snapshot.version)
            }
            forgetPreparationIfUnused(preparation)
            // The file is returned, not deleted, so disk work happens outside the lock.
            snapshot.database
        } else {
            null
        }
    }

    /**
     * Synchronized so concurrent first calls do not sweep the directory twice.
     */
    @Synchronized
    private fun directory(): File {
        val context = CoreDatabaseManager.applicationContext
            ?: error("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
        val directory = File(context.cacheDir, "database-bootstrap")
        directory.mkdirs()
        if (cleanedDirectory != directory.absolutePath) {
            // Deletes only send- or receive- files named with 36 hexadecimal-or-dash characters,
            // plus their -journal files; the canonical path check stops any match that resolves
            // outside the directory.
            directory.listFiles()
                ?.filter { file -> file.name.matches(Regex("(send|receive)-[0-9a-f-]{36}\\.db(-journal)?")) }
                ?.forEach { file ->
                    check(file.canonicalPath.startsWith("${directory.canonicalPath}${File.separator}"))
                    file.deleteRecursively()
                }
            cleanedDirectory = directory.absolutePath
        }
        return directory
    }

    /**
     * Replica side: asks the master peer for its authoritative database and installs it. The
     * request carries the completed version and, without one, the digest of a fresh local export;
     * the master answers with an offer that either confirms the local copy ("unchanged") or names
     * the port, secret, size and SHA-256 of the file to fetch (DatabaseBootstrapSnapshotImport).
     */
    suspend fun request(
        id: String,
        peer: SyncPeer,
        token: ShopDataScopeToken,
        ensureCurrent: () -> Unit,
        validateOrigin: () -> Unit,
        validateAuthority: () -> Unit,
        onFileInbound: () -> Unit,
    ): Receipt {
        // checkCurrent also requires the same database instance throughout, so swapping the
        // database aborts the request.
        val context = coroutineContext
        val database = CoreDatabaseManager.getDatabase()
        val checkCurrent = {
            context.ensureActive()
            ensureCurrent()
            ShopDataScope.requirePublishedBinding(token)
            check(CoreDatabaseManager.getDatabase() === database)
        }
        checkCurrent()
        val profile = peer.profile
        // Peers without this capability are rejected before any message is sent.
        if (!profile.capabilities.contains(SyncDeviceCapability.DATABASE_BOOTSTRAP_V3)) {
            throw IllegalStateException("来源设备尚不支持数据库文件初始化，请更新来源设备")
        }
        // The control context is captured once, so every message of this request goes out under
        // the same context.
        val control = OrderSyncTaskService.captureDeviceControlRequest(token)
        val send: suspend (String, String) -> Unit = { target, body ->
            OrderSyncTaskService.sendDatabaseBootstrapControl(control, target, body)
        }
        val offer = CompletableDeferred<JSONObject>()
        val imported = CompletableDeferred<JSONObject>()
        val shopId = token.shopId
        // Registered before anything is sent, so the offer and ack can find it. A second request
        // with the same id replaces this entry.
        pending[id] = Pending(profile.sn, token, ensureCurrent, offer, imported)
        mutableProgress.value = null
        // Deleted in the finally block whatever the outcome.
        val file = File(directory(), "receive-$id.db")
        var delivered = false
        try {
            // The session is aborted in the finally block unless a receipt was returned.
            ReplicaSnapshotDelivery.begin(profile.sn, id)
            val captured = ReplicaSnapshotDelivery.capture(token)
            // Read before the probe export, so a change during that export can be detected.
            val localRevision = XLog.localRevision(token, checkCurrent)
            val dao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
            val requireFileKey = "database_snapshot_require_file:$shopId"
            // Either marker forces a full file: neither version nor fingerprint is sent, so the
            // master can never answer "unchanged".
            val requireFile = dao.getByKey(requireFileKey) != null ||
                dao.getByKey("replica_reset_pending:$shopId") != null
            val localVersion = if (requireFile) null else XLog.completed(token, checkCurrent)
            // Without a completed version, describe the local database by the digest of a fresh export.
            val localFingerprint = if (localVersion == null && !requireFile) {
                val probe = File(directory(), "send-${UUID.randomUUID()}.db")
                try {
                    InitialOrderDatabaseSnapshot.export(probe, token, checkCurrent)
                    val digest = Preconditions.digest(probe)
                    // If the revision moved during the export, the digest may not match the data,
                    // so none is sent.
                    if (XLog.localRevision(token, checkCurrent) != localRevision) null else digest
                } finally {
                    probe.delete()
                }
            } else {
                null
            }
            CoreLogger.i(
                "DatabaseBootstrap",
                "分机请求权威数据库 id=$id peer=${profile.sn} shopId=$shopId",
            )
            // A null value passed to JSONObject.put removes the key, so absent version or
            // fingerprint fields are simply left out of the request.
            val body = JSONObject().put("kind", "request").put("id", id)
                .put("authoritative", true)
                .put("version", localVersion?.json()).put("fingerprint", localFingerprint)
                .toString()
            mutableProgress.value = DatabaseBootstrapProgress(
                checkNotNull(CoreDatabaseManager.applicationContext).getString(R.string.sync_database_bootstrap_importing),
                null,
            )
            send(profile.sn, body)
            // Waits up to 300000 ms (5 minutes) for the offer; ensureCurrent is checked once
            // before waiting, not during it.
            val response = withTimeout(300000L) {
                ensureCurrent()
                offer.await()
            }
            CoreLogger.i(
                "DatabaseBootstrap",
                "分机收到数据库会话 id=$id peer=${peer.profile.sn} shopId=${token.shopId} body=$response",
            )
            if (response.has("error")) {
                val message = response.optString("error")
                // The master's retryable flag chooses between RetryableSnapshotException and a
                // plain error.
                if (response.optBoolean("retryable")) {
                    throw RetryableSnapshotException(message, null)
                }
                error(message)
            }
            val versionJson = response.getJSONObject("version")
            val epoch = versionJson.getString("epoch")
            val revision = versionJson.getLong("revision")
            val schema = versionJson.getInt("schema")
            val minimumRequestVersion = versionJson.getLong("minimumRequestVersion")
            val offeredVersion = DatabaseSnapshotVersion(schema, revision, minimumRequestVersion, epoch)
            // Rejects malformed offers; for example revision 10 with minimumRequestVersion 3
            // passes, while revision 2 with minimumRequestVersion 3 fails.
            require(epoch.isNotBlank() && revision >= minimumRequestVersion && minimumRequestVersion >= 0L && schema > 0)
            val receipt = withContext(Dispatchers.IO) {
                checkCurrent()
                // coroutineScope makes the call wait for any child coroutines the import starts
                // before it returns.
                coroutineScope {
                    DatabaseBootstrapSnapshotImport(
                        response,
                        offeredVersion,
                        token,
                        validateOrigin,
                        validateAuthority,
                        localRevision,
                        { listOf(peer.location.address) },
                        peer,
                        id,
                        file,
                        onFileInbound,
                        send,
                        imported,
                        database,
                        captured,
                        localVersion,
                        localFingerprint,
                        requireFileKey,
                        dao,
                    ).invoke(this)
                }
            }
            // Set only after the import returned, so any exception leaves the session to be
            // aborted.
            delivered = true
            return receipt
        } finally {
            if (!delivered) {
                ReplicaSnapshotDelivery.abortSession(peer.profile.sn, id)
            }
            // After removal, a late offer or ack for this id finds no entry and is ignored.
            pending.remove(id)
            file.delete()
            mutableProgress.value = null
        }
    }

    /**
     * Handles a DATABASE_BOOTSTRAP control message from peer. On the master: "request" prepares
     * (or reuses) the snapshot for masterIdentity and answers with an offer, serving the file once
     * on a one-time port; "imported" marks the replica ready and is acknowledged. On the replica:
     * "offer" and "imported-ack" complete the pending request of the same id and peer.
     */
    suspend fun receive(
        message: BusinessMessage,
        peer: SyncPeer,
        masterIdentity: String,
        validateOrigin: () -> Unit,
        validateServing: () -> Unit,
    ) {
        val body = JSONObject(message.body)
        val id = body.getString("id")
        val token = checkNotNull(message.receivedShopScopeToken)
        val manager = checkNotNull(message.receivedSyncManager)
        val source = peer.profile.sn
        when (body.getString("kind")) {
            "offer" -> pending[id]?.takeIf { it.peer == source && it.token == token }?.offer?.complete(body)
            "imported-ack" -> pending[id]?.takeIf { it.peer == source && it.token == token }?.imported?.complete(body)
            "request" -> serve(id, body, peer, token, manager, masterIdentity, validateOrigin, validateServing)
            "imported" -> {
                // The entry is one-shot; a second "imported" for the same id throws.
                val entry = prepared.remove(id)?.takeIf { it.peer == source && it.token == token }
                    ?: throw IllegalStateException("数据库快照会话不存在 id=$id peer=$source")
                entry.validateOrigin()
                // Delivery is confirmed before serving is validated and the ack is sent.
                ReplicaSnapshotDelivery.confirmed(source, token, entry.coveredEvents, id, entry.validateOrigin)
                validateServing()
                reply(manager, token, source, JSONObject().put("kind", "imported-ack").put("id", id))
            }
            else -> throw IllegalArgumentException("未知数据库控制 kind message=$message")
        }
    }

    private suspend fun serve(
        id: String,
        body: JSONObject,
        peer: SyncPeer,
        token: ShopDataScopeToken,
        manager: MasterSlaveSyncManager,
        masterIdentity: String,
        validateOrigin: () -> Unit,
        validateServing: () -> Unit,
    ) {
        val source = peer.profile.sn
        // Offers that were never confirmed expire after 600000 ms (10 minutes).
        prepared.entries.removeIf { System.currentTimeMillis() - it.value.createdAt > 600_000L }
        val checkActive = {
            validateOrigin()
            validateServing()
        }
        // A second request from the same peer during a transfer gets a retryable error instead of
        // a second snapshot.
        if (!serving.add(source)) {
            reply(manager, token, source, JSONObject().put("kind", "offer").put("id", id)
                .put("error", "主 POS 正在向该设备传输数据库").put("retryable", true))
            return
        }
        var snapshot: SharedSnapshot? = null
        var handedOver = false
        try {
            // Covered events are captured before the snapshot is taken and stored with the
            // Prepared entry for later confirmation.
            val covered = ReplicaSnapshotDelivery.capture(token)
            snapshot = acquireSnapshot(token, manager, masterIdentity, checkActive)
            val requestedVersion = body.optJSONObject("version")?.let {
                DatabaseSnapshotVersion(it.getInt("schema"), it.getLong("revision"), it.getLong("minimumRequestVersion"), it.getString("epoch"))
            }
            val requestedFingerprint = body.optString("fingerprint").takeIf { it.isNotBlank() }
            ReplicaSnapshotDelivery.begin(source, id)
            // Stored before replying, so an "imported" message that follows the offer, unchanged
            // or not, can find it.
            prepared[id] = Prepared(source, token, manager, checkActive, snapshot.version, System.currentTimeMillis(), covered)
            val offer = JSONObject().put("kind", "offer").put("id", id)
                .put("version", snapshot.version.json()).put("fingerprint", snapshot.fingerprint)
            // A match on either the version or the digest means the replica already holds this
            // data; handedOver stays false, so the finally block releases the pin and the serving
            // entry.
            if (requestedVersion == snapshot.version || requestedFingerprint == snapshot.fingerprint) {
                reply(manager, token, source, offer.put("unchanged", true))
                return
            }
            // Binding to port 0 picks a free ephemeral port, which is sent to the replica in the
            // offer.
            val server = ServerSocket()
            server.bind(InetSocketAddress(0))
            // The replica has 60000 ms (1 minute) to connect.
            server.soTimeout = 60_000
            val secret = UUID.randomUUID().toString()
            val served = snapshot
            // From here the launched coroutine owns the serving entry and the snapshot pin, and
            // releases both in its own finally block.
            handedOver = true
            OrderSyncTaskService.scope.launch(Dispatchers.IO) {
                try {
                    // server.use closes the listening socket after the first accepted connection,
                    // so each port serves one transfer; the accept timeout starts only once a
                    // transfer slot is free.
                    transferSlots.withPermit {
                        server.use {
                            server.accept().use { socket ->
                                Preconditions.withValidatedSocket(socket, checkActive) {
                                    BootstrapFileWire.send(socket, served.database, secret, checkActive)
                                }
                            }
                        }
                    }
                } catch (error: Exception) {
                    // Cancellation is rethrown; other transfer failures are only logged, since the
                    // offer has already gone out.
                    if (error is kotlinx.coroutines.CancellationException) throw error
                    CoreLogger.e("DatabaseBootstrap", "主 POS 数据库文件传输失败 id=$id peer=$source", error)
                } finally {
                    serving.remove(source)
                    unpinSnapshot(served)?.delete()
                }
            }
            // The offer tells the replica where to connect and how to verify the file: port,
            // secret, byte count and SHA-256.
            reply(
                manager,
                token,
                source,
                offer.put("port", server.localPort).put("secret", secret)
                    .put("bytes", served.database.length()).put("sha256", served.fingerprint),
            )
        } catch (error: Exception) {
            // Undoes the offer record and delivery session, then reports the error, marking it
            // retryable only for RetryableSnapshotException.
            if (error is kotlinx.coroutines.CancellationException) throw error
            prepared.remove(id)
            ReplicaSnapshotDelivery.abortSession(source, id)
            CoreLogger.e("DatabaseBootstrap", "主 POS 准备数据库快照失败 id=$id peer=$source", error)
            reply(manager, token, source, JSONObject().put("kind", "offer").put("id", id)
                .put("error", error.message ?: error.toString())
                .put("retryable", error is RetryableSnapshotException))
        } finally {
            // Releases the peer and the pin only when no transfer coroutine took them over.
            if (!handedOver) {
                serving.remove(source)
                snapshot?.let { unpinSnapshot(it) }?.delete()
            }
        }
    }

    private suspend fun reply(manager: MasterSlaveSyncManager, token: ShopDataScopeToken, target: String, body: JSONObject) {
        // A fresh control context is required for each reply, so a manager or token no longer
        // valid makes the reply fail.
        val context = OrderSyncTaskService.requireControlRequestContext(manager, token)
        OrderSyncTaskService.sendDatabaseBootstrapControl(context, target, body.toString())
    }

    /** Records inside the shop transaction which snapshot version this database now holds. */
    private fun recordImportedSnapshot(
        database: SupportSQLiteDatabase,
        token: ShopDataScopeToken,
        version: DatabaseSnapshotVersion,
        localRevision: Long,
    ) {
        // Checked inside the transaction, so a shop change aborts the write and rolls it back.
        ShopDataScope.requireUnchanged(token)
        // INSERT OR REPLACE keeps a single "completed" row per shop, holding the version JSON and
        // the local revision captured before the request.
        database.execSQL(
            "INSERT OR REPLACE INTO core_key_value(`key`,value,updated_at) VALUES(?,?,?)",
            arrayOf(
                com.selvero.xyxpos.core.data.sync.MasterDataVersionStore.prefix(token.shopId) + "completed",
                JSONObject().put("version", version.json()).put("localRevision", localRevision).toString(),
                System.currentTimeMillis(),
            ),
        )
    }
}
