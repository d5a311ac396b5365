/*
 * Caches member profiles per store and member, and merges concurrent fetches for the same key. All
 * map changes happen under one mutex. load either registers a Loading entry or joins an existing
 * one; the first caller launches the fetch in its own supervisor scope, and every caller awaits
 * the shared deferred. A finished fetch, put or invalidate completes that deferred, and the last
 * caller to leave cancels a fetch that is still running. trimToSize caps the cache at 128 entries
 * and publishes a copy for non-suspending readers.
 */
package com.selvero.xyxpos.core.data.member

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 按门店与会员合并进行中的会员资料请求。
 */
class MemberProfileRequestStore {
    private val mutex = Mutex()

    // Access-ordered, so the first entry is the least recently used one.
    private val cache = LinkedHashMap<CacheKey, MemUserEntity>(16, 0.75f, true)
    /**
     * Holds fetches in progress. An entry leaves when its fetch finishes, when put or invalidate
     * takes it over, or when its last consumer leaves.
     */
    private val inFlight = LinkedHashMap<CacheKey, Loading>()

    /**
     * Volatile, so threads reading session see the latest copy from trimToSize without taking the
     * mutex.
     */
    @Volatile
    private var snapshot: Map<CacheKey, MemUserEntity> = emptyMap()

    /** The cached profiles as last published, for readers that cannot suspend. */
    internal val session: Map<CacheKey, MemUserEntity>
        get() = snapshot

    suspend fun invalidate(storeId: Long, memberId: Long) {
        require(storeId > 0L && memberId > 0L)
        mutex.withLock {
            val key = CacheKey(storeId, memberId)
            cache.remove(key)
            val loading = inFlight.remove(key)
            if (loading != null) {
                // Waiting callers get null instead of hanging, and cancelling the worker stops a
                // fetch whose result would now be discarded.
                loading.result.complete(null)
                loading.worker?.cancel()
            }
            // Called to republish the snapshot after the removal.
            trimToSize()
        }
    }

    /**
     * Loads a member profile, sharing one fetch between concurrent callers for the same key.
     */
    suspend fun load(storeId: Long, memberId: Long, fetch: suspend () -> MemUserEntity?): MemUserEntity? {
        require(storeId > 0L && memberId > 0L) {
            "\u4f1a\u5458\u8d44\u6599\u7f13\u5b58\u7f3a\u5c11\u6709\u6548\u5e97\u94fa\u6216\u4f1a\u5458 ID"
        }
        val key = CacheKey(storeId, memberId)
        var started = false
        val loading = mutex.withLock {
            val current = inFlight[key] ?: Loading().also {
                inFlight[key] = it
                started = true
            }
            // Counts the callers currently waiting on this Loading, and is changed only under the
            // mutex.
            current.consumers++
            current
        }
        try {
            if (started) {
                // The fetch runs outside the caller's job so one cancelled caller does not fail the others.
                val scope = CoroutineScope(
                    currentCoroutineContext().minusKey(Job) + SupervisorJob() +
                        CoreCoroutineFailures.handler("MemberProfileRequestStore")
                )
                // UNDISPATCHED runs fetch at once on this thread until its first suspension, so
                // the fetch may even finish before the worker is recorded below.
                val worker = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    try {
                        val profile = fetch()
                        mutex.withLock {
                            // The identity check stops a stale result from being cached after put
                            // or invalidate has taken over the key. A null profile is never
                            // cached, so the next load fetches again.
                            if (inFlight[key] === loading) {
                                inFlight.remove(key)
                                if (profile != null) {
                                    cache[key] = profile
                                    trimToSize()
                                }
                            }
                        }
                        // This completes the waiters even if the entry was taken over; if put or
                        // invalidate already completed the deferred, this call does nothing.
                        loading.result.complete(profile)
                    } catch (error: Throwable) {
                        // Every awaiting caller receives the fetch error, and the rethrow passes
                        // it to the scope's failure handler.
                        loading.result.completeExceptionally(error)
                        throw error
                    } finally {
                        // Cancelling the per-fetch scope ends its SupervisorJob once the fetch is
                        // over.
                        scope.cancel()
                    }
                }
                // NonCancellable makes sure the worker is recorded or cancelled even if this
                // caller is already cancelled, so a later put, invalidate or last consumer can
                // stop it.
                withContext(NonCancellable) {
                    mutex.withLock {
                        if (loading.result.isCompleted) worker.cancel() else loading.worker = worker
                    }
                }
            }
            // await rethrows the fetch error or this caller's cancellation, and both paths run the
            // finally block.
            return loading.result.await()
        } finally {
            withContext(NonCancellable) {
                mutex.withLock {
                    loading.consumers--
                    if (loading.consumers == 0 && inFlight[key] === loading) {
                        inFlight.remove(key)
                        loading.worker?.cancel()
                    }
                }
            }
        }
    }

    suspend fun put(storeId: Long, memberId: Long, profile: MemUserEntity) {
        require(storeId > 0L && memberId > 0L) {
            "\u4f1a\u5458\u8d44\u6599\u7f13\u5b58\u7f3a\u5c11\u6709\u6548\u5e97\u94fa\u6216\u4f1a\u5458 ID"
        }
        mutex.withLock {
            val key = CacheKey(storeId, memberId)
            cache[key] = profile
            trimToSize()
            val loading = inFlight.remove(key)
            if (loading != null) {
                // Callers waiting on a pending load receive this profile directly instead of
                // waiting for the fetch.
                loading.result.complete(profile)
                loading.worker?.cancel()
            }
        }
    }

    private fun trimToSize() {
        // Adding a 129th profile evicts the first entry, the one least recently read or written,
        // which leaves 128.
        while (cache.size > 128) {
            val eldest = cache.entries.firstOrNull() ?: return
            val key = eldest.key ?: return
            cache.remove(key)
        }
        // The copy keeps readers of session from seeing later changes to cache.
        snapshot = cache.toMap()
    }

    /** Requests are merged only when both storeId and memberId match. */
    internal data class CacheKey(val storeId: Long, val memberId: Long)

    internal class Loading {
        val result = CompletableDeferred<MemUserEntity?>()
        var consumers = 0
        /**
         * Stays null until the first caller records it after launch.
         */
        var worker: Job? = null
    }
}
