/*
 * Implements a one-argument function object that runs one of four behaviours, chosen by classId,
 * using inputs it holds in the captured values f0 to f5. Branch 0 replays pending outbox entries
 * to one target device through the sync manager. It records which targets accepted each event and
 * returns whether any batch went out. Branch 1 saves a device-purpose choice in a coroutine while
 * toggling a saving flag. Branch 2 submits a queued master-data refresh at most once. The last
 * branch appends typed input to a dialog code and hands it on. Every branch reads f0 to f5 by
 * casting them to the types it expects.
 */
package com.selvero.xyxpos.sync.message

import android.content.Context
import androidx.compose.runtime.ParcelableSnapshotMutableLongState
import com.selvero.xyxpos.sync.core.Trace
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshExecution
import com.selvero.xyxpos.ordersystem.realdata.QueuedMasterDataRefresh
import com.selvero.xyxpos.pos.diningqueue.DiningQueueButtonKt
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.core.log.RxJavaPlugins
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Each instance only ever runs the branch picked by classId: 0, 1 and 2 select their own branches,
 * and any other value falls to the last one. The captured values must match the casts of that
 * branch, or invoke throws ClassCastException.
 */
class BusinessMessageManagerLambda9(
    val f0: Any?,
    val f1: Any?,
    val f2: Any?,
    val f3: Any?,
    val f4: Any?,
    val f5: Any?,
    val classId: Int,
) : (Any?) -> Any? {
    /**
     * Branch 0 returns a Boolean; all other branches fall through to the shared Unit return at the
     * end.
     */
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val grouped = f0 as Map<String, Iterable<Map.Entry<*, List<BusinessMessageManager.PendingBusinessReplay>>>>
                @Suppress("UNCHECKED_CAST")
                val manager = f1 as BusinessMessageManager
                @Suppress("UNCHECKED_CAST")
                val database = f2 as CoreRoomDatabase
                @Suppress("UNCHECKED_CAST")
                val scopeToken = f3 as ShopDataScopeToken
                @Suppress("UNCHECKED_CAST")
                val terminalSyncGateway = f4 as MasterSlaveSyncManager
                @Suppress("UNCHECKED_CAST")
                val sentTargetsByEvent = f5 as ConcurrentHashMap<String, MutableSet<String>>
                @Suppress("UNCHECKED_CAST")
                val targetSn = p1 as String
                // This becomes true once at least one group has been handed to the gateway
                // successfully, and it is what branch 0 returns.
                var sentAny = false
                // The target must be a key of the grouped map, because getValue throws
                // NoSuchElementException for a missing key. Each grouped entry carries its own
                // list of replays, and each list is sent as one batch.
                for ((_, entries) in grouped.getValue(targetSn)) {
                    val ackPendingEntries = entries.filter {
                        try {
                            manager.eventLedger.hasPendingMessageAcknowledgement(
                                database,
                                scopeToken,
                                it.event.eventId,
                                targetSn,
                            )
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so that the coroutine stops. Any other
                            // lookup failure is treated as still pending.
                            throw e
                        } catch (e: Throwable) {
                            // A failed lookup keeps the entry pending so it is replayed again.
                            true
                        }
                    }
                    // A group whose entries have all been acknowledged by this target is skipped
                    // without sending anything.
                    if (ackPendingEntries.isEmpty()) continue
                    val startedAtNanos = System.nanoTime()
                    // All pending payloads of the group go to the peer as one sequence. A thrown
                    // error is logged and counts as an unsent batch, so the loop moves on to the
                    // next group.
                    val batchSent = try {
                        terminalSyncGateway.sendPayloadSequenceToPeer(
                            targetSn,
                            ackPendingEntries.map { it.payload }.asSequence(),
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (error: Throwable) {
                        CoreLogger.e(
                            "BusinessMessageManager",
                            "business outbox batch send failed target=$targetSn count=${ackPendingEntries.size}",
                            error,
                        )
                        false
                    }
                    val batchDurationMs = ((System.nanoTime() - startedAtNanos) / 1_000_000L)
                        .coerceAtLeast(0L)
                    // The batch time is spread evenly over the entries using integer division. For
                    // example, 25 ms for 4 entries gives 6 ms each. The coerceAtLeast(1) guards
                    // the division, although the list is known to be non-empty here.
                    val avgSendCostMs = batchDurationMs / ackPendingEntries.size.coerceAtLeast(1)
                    ackPendingEntries.forEach { entry ->
                        RxJavaPlugins.diagnosticOrNull("business_replay_distribution message=${entry.message}") {
                            "success=$batchSent costMs=$avgSendCostMs payloadBytes=${entry.payloadBytes}"
                        }
                    }
                    // A failed batch leaves sentTargetsByEvent untouched, so its events are not
                    // credited to this target.
                    if (!batchSent) continue
                    ackPendingEntries.forEach { entry ->
                        sentTargetsByEvent.computeIfAbsent(entry.event.eventId) {
                            mutableSetOf()
                        }.add(targetSn)
                    }
                    sentAny = true
                }
                return@invoke sentAny
            }

            1 -> {
                @Suppress("UNCHECKED_CAST")
                val onRestartServiceClick = f0 as (Boolean) -> Unit
                @Suppress("UNCHECKED_CAST")
                val scope = f1 as kotlinx.coroutines.CoroutineScope
                @Suppress("UNCHECKED_CAST")
                val uiState = f2 as androidx.compose.runtime.MutableState<com.selvero.xyxpos.core.ui.device.CoreDeviceTypeSwitchDialogUiState>
                @Suppress("UNCHECKED_CAST")
                val applyConfig = f3 as suspend (com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption) -> kotlin.Result<kotlin.Unit>
                @Suppress("UNCHECKED_CAST")
                val onSelectionSaved = f4 as (com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption) -> kotlin.Unit
                @Suppress("UNCHECKED_CAST")
                val onRestartFailed = f5 as (kotlin.Throwable) -> kotlin.Unit
                @Suppress("UNCHECKED_CAST")
                val option = p1 as com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption
                // The saving flag and the restart callback are raised before the coroutine starts,
                // and both are cleared at the end of that coroutine.
                uiState.value = uiState.value.copy(isSaving = true)
                onRestartServiceClick(true)
                // Within the launched coroutine, exactly one of onSelectionSaved or
                // onRestartFailed runs, depending on the Result returned by applyConfig. The flags
                // are reset only after that callback returns.
                Trace.launchIsolated(scope) {
                    applyConfig(option)
                        .onSuccess { onSelectionSaved(option) }
                        .onFailure { error -> onRestartFailed(error) }
                    uiState.value = uiState.value.copy(isSaving = false)
                    onRestartServiceClick(false)
                }
            }
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val requestNonce = f0 as AtomicBoolean
                @Suppress("UNCHECKED_CAST")
                val refresh = f1 as QueuedMasterDataRefresh
                @Suppress("UNCHECKED_CAST")
                val sourceName = f2 as String
                @Suppress("UNCHECKED_CAST")
                val sourceDetail = f3 as String
                @Suppress("UNCHECKED_CAST")
                val context = f4 as Context
                @Suppress("UNCHECKED_CAST")
                val queue = f5 as String
                @Suppress("UNCHECKED_CAST")
                val error = p1 as Throwable?
                MasterDataRefreshExecution.scope.launch {
                    // The shared AtomicBoolean lets only the first invocation that flips it from
                    // false to true submit. Later calls sharing the same flag return without
                    // submitting.
                    if (!requestNonce.compareAndSet(false, true)) return@launch
                    // The optional error passed in p1 is forwarded unchanged to the refresh
                    // submission.
                    MasterDataRefreshExecution.submit(context, refresh, sourceName, sourceDetail, queue, error)
                }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val state = f0 as androidx.compose.runtime.MutableState<String>
                @Suppress("UNCHECKED_CAST")
                val account = f1 as PosStaffAccount
                @Suppress("UNCHECKED_CAST")
                val scopeToken = f2 as String
                @Suppress("UNCHECKED_CAST")
                val onVerify = f3 as () -> Unit
                @Suppress("UNCHECKED_CAST")
                val verifying = f4 as androidx.compose.runtime.MutableState<Boolean>
                @Suppress("UNCHECKED_CAST")
                val longState = f5 as ParcelableSnapshotMutableLongState
                // The typed text is appended to the current value and then cut to six characters.
                // For example, a state of "1234" with input "567" gives "123456", and a state that
                // is already six characters long stays as it is.
                @Suppress("UNCHECKED_CAST")
                val input = p1 as String
                // Append the typed input and keep at most six characters.
                DiningQueueButtonKt.`DiningQueueReturnDialog$edit`(account, scopeToken, onVerify, state, verifying, longState, (state.value + input).take(6))
                return@invoke Unit
            }
        }
        return@invoke Unit
    }
}
