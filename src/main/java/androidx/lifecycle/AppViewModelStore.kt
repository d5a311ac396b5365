/*
 * Keeps one shared LinkedHashMap and serves several separate jobs over it, each using its own kind
 * of key. These are retry counters keyed by number pairs or strings, claim release, per-key gates
 * for suspending and blocking callers, Room migrations grouped by start version, peer routes
 * looked up by profile number, attempt windows and deadline timestamps. Most methods take the
 * instance monitor. runExclusiveJoining and withKey lock the map itself only for reference
 * counting and do their waiting outside that lock. addMigrations takes no lock at all.
 */
package androidx.lifecycle

import android.util.Log
import com.selvero.xyxpos.core.coroutine.WindowCompat
import androidx.room.migration.Migration
import com.selvero.xyxpos.core.data.goods.InventoryReportClaimRegistry
import com.selvero.xyxpos.core.preference.`SecretSlotGate$Entry`
import com.selvero.xyxpos.core.preference.SecretSlotWaitTimeoutException
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import com.selvero.xyxpos.ordersystem.realdata.BackendPushRetryKey
import com.selvero.xyxpos.sync.core.PeerConnectionRoutes
import com.selvero.xyxpos.sync.core.TransientSyncRetryWindow
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.core.Preconditions
import com.selvero.xyxpos.sync.core.priority
import kotlinx.coroutines.sync.withLock
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock

class AppViewModelStore(
    kind: Int,
) {
    /**
     * Each method casts values to the type it expects for its own keys, so the different uses must
     * not share keys.
     */
    @JvmField
    val map: LinkedHashMap<Any?, Any?>

    init {
        // With access order, every get moves the entry to the end, so iteration runs from least to
        // most recently used.
        map = when (kind) {
            // Access-ordered map.
            1 -> LinkedHashMap(0, 0.75f, true)
            else -> LinkedHashMap()
        }
    }

    @Synchronized
    fun canAttempt(route: Long, peerId: Long): Boolean {
        // Counts 0, 1 and 2 allow an attempt, and a count of 3 or more blocks it.
        return ((map[route.key(peerId)] as Int?) ?: 0) < 3
    }

    @Synchronized
    fun failed(route: Long, peerId: Long, canRetry: Boolean): Boolean {
        val key: Any = route.key(peerId)
        // A non-retryable failure jumps straight to 3, so the returned canAttempt is false at
        // once; a retryable failure from count 2 reaches 3 and also returns false.
        val attempts = if (canRetry) (((map[key] as Int?) ?: 0) + 1) else 3
        map[key] = attempts
        return canAttempt(route, peerId)
    }

    @Synchronized
    fun release(claim: InventoryReportClaimRegistry.Claim): String? {
        // The identity check means a stale claim under the same key releases nothing and leaves
        // the newer claim in place.
        if (map[claim.key] !== claim) return null
        map.remove(claim.key)
        return claim.rerunTrigger
    }

    @Synchronized
    internal fun hasRemaining(key: BackendPushRetryKey): Boolean {
        return ((map[key] as Int?) ?: 0) < 3
    }

    private fun Long.key(peerId: Long): Any {
        // Pair compares by value, so the same route and peer numbers always reach the same entry.
        return Pair(this, peerId)
    }

    suspend fun <T> runExclusive(key: Any?, block: suspend () -> T): T = runExclusiveJoining(key) { block() }

    suspend fun <T> runExclusiveJoining(key: Any?, block: suspend (Boolean) -> T): T {
        // The flag tells the block whether other callers already hold this key.
        val (pair, shouldLetOthersFinish) = synchronized(map) {
            // Each entry's users field counts the holder plus everyone waiting for that key.
            val item = map.getOrPut(key) { KeyedSuspendOperationGate.Entry() } as KeyedSuspendOperationGate.Entry
            val shouldLetOthersFinish = item.users > 0
            item.users++
            item to shouldLetOthersFinish
        }
        return try {
            // Only the mutex wait happens outside synchronized(map), so callers on other keys are
            // never held up by a busy key.
            pair.mutex.withLock { block(shouldLetOthersFinish) }
        } finally {
            synchronized(map) {
                // This runs in finally, so a throwing or cancelled block still gives up its place,
                // and the last user removes the entry so idle keys are not kept.
                pair.users--
                if (pair.users == 0) map.remove(key)
            }
        }
    }

    fun addMigrations(vararg migrations: Migration) {
        for (migration in migrations) {
            @Suppress("UNCHECKED_CAST")
            val targetMap: TreeMap<Int, Migration> = map.getOrPut(migration.startVersion) { TreeMap<Int, Migration>() } as TreeMap<Int, Migration>
            val existing: Migration? = targetMap.put(migration.endVersion, migration)
            if (existing != null) {
                Log.w(
                    "ROOM",
                    "Overriding migration $existing with $migration",
                )
            }
        }
    }

    @Synchronized
    fun connected(
        peer: SyncPeer,
        address: String,
    ) {
        val routes: PeerConnectionRoutes.Routes =
            routes(peer) ?: return
        // Routes stored for a different profile identity are ignored.
        if (routes.identity != PeerConnectionRoutes.Identity(peer.profile)) {
            return
        }
        if (routes.locations.none {
            it.address == address &&
                Preconditions.isUsableLocation(it)
        }
        ) {
            return
        }
        // The preferred address is set only when it matches a stored usable location.
        routes.preferred = address
    }

    @Synchronized
    fun failureCount(
        linkId: Long,
        peerSn: Long,
    ): Int = (map[Pair(linkId, peerSn)] as Int?) ?: 0

    @Synchronized
    fun isExhausted(windowToken: String): Boolean =
        ((map[windowToken] as TransientSyncRetryWindow.Attempt?)?.count ?: 0) >= 5

    @Synchronized
    fun isLastAttempt(windowToken: String): Boolean =
        (map[windowToken] as TransientSyncRetryWindow.Attempt?)?.count == 5

    @Synchronized
    fun locations(peer: SyncPeer): List<SyncDeviceLocation> {
        val routes: PeerConnectionRoutes.Routes? =
            routes(peer)?.takeIf { it.identity == PeerConnectionRoutes.Identity(peer.profile) }
        // Usable locations on the peer's channel are sorted by priority, and ties keep their
        // position in the stored list; if none remain, the peer's own location is returned when
        // usable, otherwise an empty list.
        return routes
            ?.let { current ->
                current.locations
                    .asReversed()
                    .filter {
                        it.channel ==
                            peer.location.channel &&
                            Preconditions.isUsableLocation(
                                it,
                            )
                    }
                    .sortedWith(
                        compareBy<SyncDeviceLocation> {
                            it.priority
                        }.thenBy {
                            current.locations.indexOf(
                                it,
                            )
                        },
                    )
            }
            ?.takeIf {
                it.isNotEmpty()
            }
            ?: listOf(peer.location).filter {
                Preconditions.isUsableLocation(
                    it,
                )
            }
    }

    @Synchronized
    fun remainingMillis(nowMillis: Long): Long {
        // Past deadlines are dropped first; for example, at now 1000 with 900, 1500 and 1200
        // stored, 900 is removed and the result is 500, and an empty map gives 0.
        map.entries.removeAll { (_, value) -> value is Long && value - nowMillis < 0L }
        @Suppress("UNCHECKED_CAST")
        return ((map.values as Collection<Long>).maxOrNull()?.minus(nowMillis) ?: 0L).coerceAtLeast(0L)
    }

    @Synchronized
    fun reset(
        linkId: Long,
        peerSn: Long,
    ) {
        map.remove(Pair(linkId, peerSn))
    }

    @Synchronized
    fun restart(windowToken: String?) {
        if (windowToken == null) {
            // A null token clears every window.
            map.clear()
            return
        }
        map.entries.removeAll { (token, _) -> token == windowToken }
    }

    @Synchronized
    fun tryBegin(
        windowToken: String,
        targets: Set<*>,
    ): Boolean {
        val attempt = map[windowToken] as TransientSyncRetryWindow.Attempt?
        val count = attempt?.count ?: 0
        // Once 5 attempts are used, nothing changes; otherwise, for example, count 2 with targets
        // {a} plus {b} becomes count 3 with {a, b}.
        if (count >= 5) return false
        map[windowToken] =
            TransientSyncRetryWindow.Attempt(
                count = count + 1,
                targets = (
                    attempt
                        ?.targets ?:
                        emptySet()
                    ) + targets,
            )
        return true
    }

    fun withKey(
        key: String,
        beforeWait: () -> Unit,
        block: () -> Any?,
    ): Any? {
        val entry: `SecretSlotGate$Entry`
        synchronized(map) {
            entry = map.getOrPut(key) { `SecretSlotGate$Entry`() } as `SecretSlotGate$Entry`
            entry.users += 1
        }
        var locked = false
        try {
            val startedAt = System.nanoTime()
            while (!locked) {
                beforeWait()
                // The lock is polled in 25 ms steps, and beforeWait runs before each step, so the
                // caller can stop the wait by throwing from it.
                locked = entry.lock.tryLock(
                    25L,
                    TimeUnit.MILLISECONDS,
                )
                // The timeout is only checked after a failed poll, so a lock obtained on the last
                // poll still runs the block.
                if (!locked && TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt) >= 10000L) {
                    throw SecretSlotWaitTimeoutException(
                        "秘密存储等待本轮耗尽 key=$key waitMillis=10000",
                    )
                }
            }
            // Calling beforeWait again after locking rechecks the caller's condition before the
            // block; if it throws, finally still unlocks and decrements users.
            beforeWait()
            return block()
        } finally {
            if (locked) {
                entry.lock.unlock()
            }
            synchronized(map) {
                entry.users -= 1
                if (entry.users == 0) {
                    map.remove(key)
                }
            }
        }
    }

    @Synchronized
    fun failed(windowKey: String, failure: Exception) {
        // As with the route counters, a failure that should not be retried jumps straight to 3.
        map[windowKey] =
            if (WindowCompat.shouldRetry(failure)) {
                ((map[windowKey] as Int?) ?: 0) + 1
            } else {
                3
            }
    }

    /**
     * Routes are looked up by the peer's profile sn, so one entry serves every location of that
     * profile.
     */
    private fun routes(
        peer: SyncPeer,
    ) =
        map[peer.profile.sn]
            as PeerConnectionRoutes.Routes?
}
