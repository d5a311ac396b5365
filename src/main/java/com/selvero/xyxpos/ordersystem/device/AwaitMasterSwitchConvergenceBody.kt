/*
 * Waits until every peer confirms the expected master fence, then until the local fence equals it.
 * Each peer runs its own retrying probe inside one coroutineScope, so a peer that reaches the
 * deadline cancels the others. Probes keep each peer's last raw reply in observed and its last
 * error in failures, and drop confirmed peers from pending.
 */
package com.selvero.xyxpos.ordersystem.device

import android.os.SystemClock
import com.selvero.xyxpos.sync.model.MasterSwitchConfirmation
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

internal suspend fun CoroutineScope.awaitMasterSwitchConvergenceBody(
    requireCurrent: () -> Unit,
    localFence: Ref.ObjectRef<SyncLeaderFenceToken?>,
    readLocalFence: () -> SyncLeaderFenceToken?,
    expected: SyncLeaderFenceToken,
    retryDelayMillis: Long,
    peers: List<String>,
    deadline: Long,
    inFlight: ConcurrentHashMap.KeySetView<String, Boolean>,
    probeTimeoutMillis: Long,
    observed: ConcurrentHashMap<String, String>,
    pending: ConcurrentHashMap.KeySetView<String, Boolean>,
    failures: ConcurrentHashMap<String, Exception>,
    probe: suspend (String, Long) -> JSONObject
) {
    coroutineScope {
        val peerProbeJobs = peers.map { sn ->
            async {
                val jobContext = currentCoroutineContext()
                // The in-flight mark is only released while this probe is still active.
                fun removePeerInFlight() {
                    // The removal is skipped once the job is cancelled, so a cancelled probe
                    // leaves its mark in place.
                    jobContext[Job]?.takeIf(Job::isActive)?.let { inFlight.remove(sn) }
                }
                while (true) {
                    jobContext.ensureActive()
                    requireCurrent()
                    // The deadline is an elapsedRealtime value, so leftMs is the time remaining;
                    // this throw sits outside the try and ends the whole scope.
                    val leftMs = deadline - SystemClock.elapsedRealtime()
                    if (leftMs <= 0L) {
                        throw SocketTimeoutException(
                            "MASTER_CONFIRMATION_TIMEOUT expected=$expected peer=$sn"
                        )
                    }
                    inFlight.add(sn)
                    try {
                        // Caps each probe at the time left: probeTimeoutMillis 3000 with 1200 ms
                        // left gives 1200.
                        val timeoutMs = minOf(probeTimeoutMillis, leftMs)
                        val response = withTimeout(timeoutMs) {
                            probe(sn, timeoutMs)
                        }
                        observed[sn] = response.toString()
                        requireCurrent()
                        val confirmed = MasterSwitchConfirmation.decode(response, expected.shopId)
                        // A reply for another device or another fence falls through without
                        // recording a failure and is probed again after the delay.
                        if (confirmed.deviceSn == sn && confirmed.master == expected) {
                            pending.remove(sn)
                            failures.remove(sn)
                            return@async
                        }
                    } catch (exception: Exception) {
                        // Rethrows if this probe was cancelled; a withTimeout expiry does not
                        // cancel the job, so it is stored in failures and retried.
                        jobContext.ensureActive()
                        requireCurrent()
                        failures[sn] = exception
                    } finally {
                        removePeerInFlight()
                    }
                    delay(retryDelayMillis)
                }
            }
        }
        // With no peers this returns at once and only the local wait below runs.
        peerProbeJobs.awaitAll()
    }
    while (true) {
        requireCurrent()
        val current = readLocalFence()
        localFence.element = current
        if (current == expected) break
        val currentFence = localFence.element
        // A local epoch above the expected one means a newer switch won, so expected 5 and local 6
        // throws; a lower epoch or null keeps waiting.
        if (currentFence != null && currentFence.epoch > expected.epoch) {
            throw IllegalStateException(
                "MASTER_SWITCH_SUPERSEDED expected=$expected current=$current"
            )
        }
        delay(retryDelayMillis)
    }
    currentCoroutineContext().ensureActive()
    requireCurrent()
}
