/*
 * Several callbacks share one Function1 class that holds four untyped slots plus a kind, and
 * invoke casts the slots and its argument to the types that kind expects. The callbacks log a
 * failed order publication, drop a finished recovery task, normalize text-field edits, serve an
 * update manifest or APK source, broadcast a manual sync start, route dining-queue menu picks,
 * register a media receiver, start a settings save, send a LAN datagram, settle a pending
 * observation drain, and check an outbox acknowledgement. The secondary constructors only reorder
 * arguments, so the meaning of each slot depends on the kind that reads it.
 */
package com.selvero.xyxpos.core.util

import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.content.ContextCompat
import androidx.tracing.Trace

import com.elvishew.xlog.Logger
import com.selvero.xyxpos.core.base.FlowTraceUiLambda
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskStatusMutationBatch
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersion
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.IndependentRecoveryTasks
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.core.print.execute.EscPosPrintExecutorRequestUsbPermissionReceiver
import com.selvero.xyxpos.core.ui.dialog.BaseDialogKtAutoSizeDialogDisposable
import com.selvero.xyxpos.core.ui.widght.normalizeManagedTextInput
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.DeviceAppUpdateRelayCaptureSourceResponse
import com.selvero.xyxpos.ordersystem.device.captureSourceOpenApk
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin
import com.selvero.xyxpos.ordersystem.realdata.QueuedMasterDataRefresh
import com.selvero.xyxpos.pos.diningqueue.DiningQueuePrompt
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.LanSyncLocator
import com.selvero.xyxpos.sync.device.DeviceShopObservationQueue
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel

import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.`FlowKt__ShareKt$launchSharing$1`

import org.json.JSONObject

/**
 * Several small callbacks sharing one class; [kind] selects which one [invoke] runs.
 */
class OrderUtilLambda4SpareBranches(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int,
) : Function1<Any?, Any?> {

    /**
     * Builds a kind 4 callback with manifestUrl in first and context in second, which is the
     * swapped order that kind 4 reads back.
     */
    constructor(
        context: DeviceControlRequestContext,
        manifestUrl: String,
        response: Ref.ObjectRef<*>,
        token: SyncLeaderFenceToken,
    ) : this(manifestUrl, context, response, token, 4)

    /**
     * Puts the token into the third slot, where kinds 0 and 10 and the else branch read a
     * ShopDataScopeToken.
     */
    constructor(
        first: Any?,
        token: ShopDataScopeToken,
        second: Any?,
        fourth: Any?,
        kind: Int,
    ) : this(first, second, token, fourth, kind)

    /**
     * A slot whose type does not match the kind fails with ClassCastException at its cast, before
     * any side effect of that branch.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?): Any? {
        return when (kind) {
            0 -> {
                val action = first as String
                val phase = second as String
                val token = third as ShopDataScopeToken
                val orders = fourth as List<*>
                val failure = o as Exception
                // The failure is only logged with the action, phase, shop scope and orders, and
                // the callback returns Unit.
                CoreLogger.e(
                    "orderSync",
                    "committed publication failed action=$action phase=$phase shopId=${token.shopId}" +
                        " generation=${token.generation} orders=$orders",
                    failure,
                )
                Unit
            }

            1 -> {
                val logger = first as Logger
                val onFailure = second as (Throwable?) -> Unit
                val key = third
                val job = fourth
                val error = o as Throwable?
                val running = logger.printer as LinkedHashMap<Any?, IndependentRecoveryTasks.Running?>
                synchronized(running) {
                    // Only forget the entry if it still belongs to this job.
                    if (running[key]?.job === job) {
                        running.remove(key)
                    }
                }
                // The failure handler runs outside the lock and may receive a null error.
                onFailure(error)
                Unit
            }

            2 -> {
                val normalize = first as (String) -> String
                val current = second as TextFieldValue
                val onValueChange = third as (TextFieldValue) -> Unit
                val onTextChange = fourth as (String) -> Unit
                var newValue = o as TextFieldValue
                val selection = newValue.selection
                val newText = newValue.annotatedString.text
                // The previous and the new text are merged first and then passed through
                // normalize; for example, new text "12ab" that normalizes to "12" with the cursor
                // at 4 becomes selection 2..2.
                val normalized = normalize(normalizeManagedTextInput(current.annotatedString.text, newText))
                if (normalized != newText) {
                    // Keep the selection inside the normalized text.
                    newValue = TextFieldValue(
                        text = normalized,
                        selection = TextRange(
                            selection.start.coerceAtMost(normalized.length),
                            selection.end.coerceAtMost(normalized.length),
                        ),
                    )
                }
                // onTextChange always receives the normalized string, even when it equals the
                // typed text.
                onValueChange(newValue)
                onTextChange(normalized)
                Unit
            }

            // 3 stands in OrderUtilLambda4.

            4 -> {
                val context = second as DeviceControlRequestContext
                val manifestUrl = first as String
                val response = third as Ref.ObjectRef<JSONObject?>
                val token = fourth as SyncLeaderFenceToken
                val url = o as String
                // The context is checked before and after the blocking fetch, so a request
                // superseded during the IO call stops instead of serving data.
                context.requireCurrent()
                if (url == manifestUrl) {
                    // runBlocking holds the calling thread until the IO fetch returns.
                    val json = runBlocking(
                        Dispatchers.IO,
                        DeviceAppUpdateRelayCaptureSourceResponse(token, context, null, 0)
                            as suspend CoroutineScope.() -> JSONObject,
                    )
                    context.requireCurrent()
                    // A missing "manifest" key throws before response.element is set.
                    val manifest = json.getString("manifest")
                    // The whole JSON is kept in response for the APK requests handled by the else
                    // path.
                    response.element = json
                    val bytes = manifest.toByteArray(Charsets.UTF_8)
                    // The manifest is served as UTF-8 bytes, with its byte count as the length.
                    CorePublicResource(ByteArrayInputStream(bytes), bytes.size.toLong(), FlowTraceUiLambda(5))
                } else {
                    // Every URL other than the manifest is handed to captureSourceOpenApk with the
                    // same shared response holder.
                    captureSourceOpenApk(context, response, token, url, 0L, true)
                }
            }

            5 -> {
                val trigger = first as String
                val origin = second as MasterDataRefreshOrigin
                val context = third as Context
                val refresh = fourth as QueuedMasterDataRefresh
                val task = o as RealDataSyncTask
                // Triggers other than "manual_refresh" send nothing and return Unit.
                if (trigger == "manual_refresh") {
                    // The origin is validated before any intent is built, so a failed check sends
                    // no broadcast.
                    origin.validate()
                    val intent = Intent("com.selvero.xyxpos.action.REAL_DATA_SYNC")
                    // setPackage limits delivery to this app's own receivers.
                    intent.setPackage(context.packageName)
                    refresh.writeTo(intent)
                    intent.putExtra("extra_trigger", trigger)
                    intent.putExtra("extra_stage", "task_started")
                    intent.putExtra("extra_task_name", task.name)
                    context.sendBroadcast(intent)
                }
                Unit
            }

            6 -> {
                val onSelfService = first as () -> Any?
                val onPrompt = second as (Any) -> Any?
                val onStart = third as () -> Any?
                val expanded = fourth as MutableState<Boolean>
                val labelRes = o as Int
                // The menu is collapsed before the chosen action runs, including for labels that
                // match no branch.
                expanded.value = false
                // A label with no matching branch does nothing beyond closing the menu.
                when (labelRes) {
                    R.string.queue_self_service -> onSelfService()
                    R.string.queue_reset -> onPrompt(DiningQueuePrompt.Reset)
                    R.string.queue_stop -> onPrompt(DiningQueuePrompt.Stop)
                    R.string.queue_start -> onStart()
                }
                Unit
            }

            7 -> {
                val context = first as Context
                val state = second as MutableState<Any?>
                val otherState = third as MutableState<Any?>
                val intState = fourth as MutableIntState
                val receiver = EscPosPrintExecutorRequestUsbPermissionReceiver(state, otherState, intState, 1)
                val filter = IntentFilter()
                filter.addAction("android.intent.action.MEDIA_MOUNTED")
                filter.addAction("android.intent.action.MEDIA_EJECT")
                filter.addAction("android.intent.action.MEDIA_REMOVED")
                filter.addAction("android.intent.action.MEDIA_BAD_REMOVAL")
                // Media broadcasts carry file URIs, and a filter without this data scheme would
                // not match them.
                filter.addDataScheme("file")
                ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
                // The returned disposable holds the registered receiver.
                BaseDialogKtAutoSizeDialogDisposable(context, 12, receiver)
            }

            8 -> {
                val scope = first as CoroutineScope
                val saving = second as MutableState<Boolean>
                val context = third as Context
                val onSaved = fourth as Function1<Any?, Any?>
                val settings = o as TableDisplayAreaSettings
                // Ignore taps while a save is already running.
                if (!saving.value) {
                    // The flag is set before the launch, so a second tap that arrives before the
                    // coroutine starts is still ignored.
                    saving.value = true
                    Trace.`launchIsolated$default`(
                        scope,
                        null,
                        `FlowKt__ShareKt$launchSharing$1`(context, settings, onSaved, saving, null, 4),
                        3,
                    )
                }
                Unit
            }

            9 -> {
                val targets = first as HashSet<String>
                val channel = second as DatagramChannel
                val payload = third as ByteArray
                val locator = fourth as LanSyncLocator
                val target = o as InetAddress
                // Each target address is recorded, or an empty string if hostAddress is null,
                // before the datagram is sent.
                targets.add(target.hostAddress ?: "")
                // The payload goes to the configured broadcast port, and the byte count from send
                // becomes the result.
                channel.send(ByteBuffer.wrap(payload), InetSocketAddress(target, locator.config.broadcastPort))
            }

            10 -> {
                val queue = first as DeviceShopObservationQueue
                val pending = second as DeviceShopObservationQueue.Pending
                val token = third as ShopDataScopeToken
                val job = fourth
                // Binding liveness is read before the lock and then rechecked together with the
                // latest binding inside it.
                val stillBound = queue.scope.isActive && queue.currentBinding() == token
                var drain: Job? = null
                synchronized(queue.lock) {
                    // Only the job still attached to this exact pending group settles it, so a
                    // stale completion changes nothing.
                    if (queue.groups[token] === pending && pending.job === job) {
                        pending.job = null
                        // A drain is created only while the scope, the binding and the runtime
                        // owner still match and values remain.
                        if (stillBound && queue.latestBinding == token &&
                            queue.currentRuntimeOwner() === pending.owner &&
                            pending.values.isNotEmpty()
                        ) {
                            if (queue.scope.isActive) {
                                drain = queue.createDrain(token, pending)
                            }
                        } else {
                            // In every other case the queued values are discarded and the group is
                            // removed, so nothing drains for a stale binding.
                            pending.values.clear()
                            queue.groups.remove(token)
                        }
                    }
                }
                // The drain starts after the lock is released, so its work never runs while the
                // lock is held.
                drain?.start()
                Unit
            }

            else -> {
                val manager = first as BusinessMessageManager
                val database = second as CoreRoomDatabase
                val token = third as ShopDataScopeToken
                val entity = fourth as SyncOutboxEntity
                val peer = o as String
                // Returns true when no acknowledgement is still pending for this event and peer.
                manager.eventLedger.hasPendingMessageAcknowledgement(database, token, entity.eventId, peer).not()
            }
        }
    }
}
