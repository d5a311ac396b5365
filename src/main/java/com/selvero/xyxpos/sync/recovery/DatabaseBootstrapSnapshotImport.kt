/*
 * Runs the receiving side of one database bootstrap exchange from a master's response, in one of
 * two ways. If the master reports the snapshot unchanged, it confirms the local state in place and
 * fetches no file. Otherwise it downloads, verifies and installs a snapshot file. The download
 * connects to the source addresses and streams bytes into file under a guard that re-checks the
 * coroutine, shop scope and authority, then compares a SHA-256 digest and swaps the database
 * through MasterDataVersionStore. Both paths send an "imported" message and wait for importedAck
 * before returning a Receipt. Stale scope, revision or minimum version surfaces as
 * snapshot-changed or retryable exceptions.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.data.sync.ReplicaReplacementChangedException
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.LanMessageCodec
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.core.Preconditions
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import java.io.File
import java.util.regex.Pattern

internal class DatabaseBootstrapSnapshotImport(
    private val response: JSONObject,
    private val version: DatabaseSnapshotVersion,
    private val token: ShopDataScopeToken,
    private val validateVersionOrigin: () -> Unit,
    private val validateAuthority: () -> Unit,
    private val localRevision: Long,
    private val sourceAddresses: () -> List<String>,
    private val peer: SyncPeer,
    private val id: String,
    private val file: File,
    private val onFileInbound: () -> Unit,
    private val send: suspend (String, String) -> Unit,
    private val importedAck: CompletableDeferred<JSONObject>,
    private val database: CoreRoomDatabase,
    private val localCoveredEvents: List<SnapshotCoveredEvent>,
    private val completed: DatabaseSnapshotVersion?,
    private val fingerprint: String?,
    private val requiredKey: String,
    private val store: CoreKeyValueDao,
) {

    /**
     * Returns a Receipt only once importedAck completes within the timeout; every failed check
     * throws instead.
     */
    suspend operator fun invoke(exchangeScope: CoroutineScope): DatabaseBootstrapExchange.Receipt {
        val remotePeer = peer.profile
        val shopId = token.shopId
        val id = id
        if (response.optBoolean("unchanged")) {
            val requestedMinimum = version.minimumRequestVersion
            // If the master's minimum request version differs from the local one, requiredKey is
            // stored as "1" and a retryable exception asks for a full file; for example, a
            // requested 7 against a local 5 takes this branch.
            if (requestedMinimum != MasterDataVersionStore.minimumRequestVersion(shopId)) {
                store.insertOrReplace(CoreKeyValueEntity(requiredKey, "1"))
                throw DatabaseBootstrapExchange.RetryableSnapshotException(
                    "主机已重置，重新请求完整文件及清理旧待办",
                    null,
                )
            }
            // The fingerprint is checked only when the last completed version differs from
            // version, and then it must match exactly; a null fingerprint never matches, since
            // optString always returns a string.
            val distinctCompletion = completed != version
            if (distinctCompletion && response.optString("fingerprint") != fingerprint) {
                throw IllegalStateException("主机返回的跳过版本及内容摘要均不匹配")
            }
            validateAuthority()
            // The local revision must still equal localRevision, so any local change since then
            // aborts with SnapshotChangedException.
            if (XLog.localRevision(token, validateVersionOrigin) != localRevision) {
                throw DatabaseBootstrapExchange.SnapshotChangedException()
            }
            send(
                remotePeer.sn,
                JSONObject()
                    .put("kind", "imported")
                    .put("id", id)
                    .toString(),
            )
            // Waits up to 300_000 ms (five minutes) for the master's acknowledgement; on expiry
            // withTimeout throws TimeoutCancellationException.
            withTimeout(300_000L) {
                importedAck.await()
                validateAuthority()
            }
            // Authority and revision are checked again after the acknowledgement, because the wait
            // can be long.
            validateAuthority()
            if (XLog.localRevision(token, validateVersionOrigin) != localRevision) {
                throw DatabaseBootstrapExchange.SnapshotChangedException()
            }
            CoreLogger.i(
                "DatabaseBootstrap",
                "全库版本一致，跳过文件传输 id=$id shopId=$shopId version=${version.json()}",
            )
            return DatabaseBootstrapExchange.Receipt(
                version = version,
                localRevision = localRevision,
                localCoveredEvents = localCoveredEvents,
                master = remotePeer.sn,
                session = id,
                token = token,
                validateOrigin = validateAuthority,
            )
        }
        // Download path: getInt, getString and getLong throw JSONException if the response lacks
        // port, secret, bytes or sha256.
        val port = response.getInt("port")
        val secret = response.getString("secret")
        val size = response.getLong("bytes")
        val checksum = response.getString("sha256")
        // Aborts the transfer once the exchange, the shop scope or the authority is no longer current.
        val guard: () -> Unit = {
            exchangeScope.ensureActive()
            ShopDataScope.requireUnchanged(token)
            validateAuthority()
        }
        // The address list is read once, before connecting.
        val addresses = sourceAddresses()
        // Snapshot files are limited to 512 MiB and must come with a lowercase hex SHA-256.
        require(size in 1L..536_870_912L && port in 1..65535)
        require(Pattern.compile("[0-9a-f]{64}").matcher(checksum).matches())

        // Each stage from connecting through the digest check deletes file on failure and
        // rethrows, so no partial or unverified download stays on disk.
        val socket = try {
            val updatedAddresses = addresses.map { address ->
                SyncDeviceLocation(address = address, port = port)
            }
            val label = "file=${file.name} bytes=$size"
            LanMessageCodec.connect(
                updatedAddresses,
                10_000,
                guard,
                {},
                label,
            )
        } catch (throwable: Throwable) {
            file.delete()
            throw throwable
        }
        try {
            // use closes the socket whether the receive returns or throws.
            socket.use {
                Preconditions.withValidatedSocket(socket, guard) {
                    BootstrapFileWire.receive(
                        socket,
                        size,
                        file,
                        secret,
                        guard,
                        onFileInbound,
                        { _, _ -> },
                    )
                }
            }
        } catch (throwable: Throwable) {
            file.delete()
            throw throwable
        }
        try {
            guard()
            // The digest of the whole received file must equal the announced sha256.
            if (Preconditions.digest(file) != checksum) {
                throw IllegalStateException("快照文件摘要不一致")
            }
        } catch (throwable: Throwable) {
            file.delete()
            throw throwable
        }
        CoreLogger.i("DatabaseBootstrap", "分机收到数据库文件 id=$id shopId=$shopId bytes=${file.length()}")
        // Scope and authority are re-checked before the database is replaced, because the guard no
        // longer runs past this point.
        ShopDataScope.requireUnchanged(token)
        validateAuthority()
        // Replacement runs inside the gate's reset with localRevision as the expected revision.
        // ReplicaReplacementChangedException becomes retryable, while any other failure propagates
        // as it is.
        val importedMinimumRequestVersion: Long? = try {
            MasterDataVersionStore.gate.reset {
                MasterDataVersionStore.resetWithDownloadedDatabase(
                    currentScopeOrigin = validateVersionOrigin,
                    currentToken = token,
                    expectedLocalRevision = localRevision,
                    database = database,
                    file = file,
                    version = version,
                )
            }
        } catch (failure: ReplicaReplacementChangedException) {
            throw DatabaseBootstrapExchange.RetryableSnapshotException(
                "副本导入拒绝过期文件 id=$id peer=${remotePeer.sn} token=$token version=${version.json()} ${failure.message}",
                failure,
            )
        }
        CoreLogger.i("DatabaseBootstrap", "分机完成权威数据库覆盖 id=$id shopId=$shopId")
        // This message is sent only after the database is replaced, so the master's
        // acknowledgement follows a finished import.
        send(
            remotePeer.sn,
            JSONObject()
                .put("kind", "imported")
                .put("id", id)
                .toString(),
        )
        withTimeout(300_000L) {
            importedAck.await()
            validateAuthority()
        }
        CoreLogger.i("DatabaseBootstrap", "主 POS 确认分机数据库恢复 id=$id shopId=$shopId")
        // requiredKey is cleared only after the acknowledgement, so a failure before this point
        // leaves any stored marker in place.
        store.deleteByKey(requiredKey)
        return DatabaseBootstrapExchange.Receipt(
            version = version,
            localRevision = checkNotNull(importedMinimumRequestVersion),
            localCoveredEvents = localCoveredEvents,
            master = remotePeer.sn,
            session = id,
            token = token,
            validateOrigin = validateAuthority,
        )
    }
}
