/*
 * Bundles many small, unrelated actions into one zero-argument function object that picks its
 * behaviour from classId and reads its inputs from three untyped slots. The actions cover closing
 * and logging flow-trace spans, running callbacks behind coroutine cancellation checks, building
 * KDS notice JSON, reading and decrypting stored secrets, writing bytes to an SPRT label printer,
 * updating Compose state, saving sync and device settings, and checking that sync leadership has
 * not changed. The secondary constructors reorder their arguments into first, second and third to
 * fit the casts in the matching branch. writePackets and logSendSuccess serve only the printer
 * branch. Any classId not matched by a branch, negative ones included, schedules a prepared order
 * retry.
 */
package com.selvero.xyxpos.core.log

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Debug
import android.os.Process
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.`Recomposer$recompositionRunner$2`
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.fragment.app.BackStackRecord
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.tracing.Trace
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.kds.KdsNoticeMoveTarget
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.pickup.PickupLocalScreen
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.preference.CoreSecretEnvelopeCodec
import com.selvero.xyxpos.core.preference.CoreSecretStorage
import com.selvero.xyxpos.core.preference.SecretSlotWaitTimeoutException
import com.selvero.xyxpos.core.preference.SecretStorageFailureLogger
import com.selvero.xyxpos.core.print.execute.EscPosPrintExecutor
import com.selvero.xyxpos.core.storage.CoreLocalImageEntry
import com.selvero.xyxpos.core.ui.authorization.AuthorizedCallbackLifetime
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionDispatcher
import com.selvero.xyxpos.core.ui.authorization.cashDrawerExecuting
import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.ADManagerUtilLambda0
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.DeviceDirectoryRepository
import com.selvero.xyxpos.ordersystem.device.DeviceDirectorySnapshot
import com.selvero.xyxpos.pos.diningqueue.DiningQueueVoice
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncCodec
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncEnvelope
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.printer.sdk.BasePrinterPort
import com.printer.sdk.serial.SerialPort
import com.printer.sdk.usb.USBPort
import com.printer.sdk.utils.XLog
import okhttp3.ConnectionPool
import okio.Okio
import retrofit2.SyncLocalConfigPrefs
import java.io.File
import java.math.BigDecimal
import java.security.KeyPair
import java.util.concurrent.CancellationException
import java.util.concurrent.ThreadPoolExecutor
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import com.selvero.xyxpos.core.print.execute.Duration
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs one of several captured callbacks, selected by [classId], with up to three captured values.
 */
class CoreFlowTraceLambda5SpareBranches(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val classId: Int,
) : () -> Any? {

    /**
     * Stores error in first, trace in second and stage in third with classId 5, the order branch 5
     * casts them back in.
     */
    constructor(trace: CoreFlowTrace, stage: String, error: Throwable) : this(error, trace, stage, 5)

    /**
     * Stores envelope in first, error in second and phase in third with classId 27, the order
     * branch 27 reads them in.
     */
    constructor(phase: String, envelope: MasterDataSyncEnvelope, error: Exception) : this(envelope, error, phase, 27)

    /**
     * Stores ref, companion and bytes in that order with classId 10 for the printer branch.
     */
    constructor(
        ref: Ref.BooleanRef,
        executor: EscPosPrintExecutor,
        companion: Duration.Companion,
        bytes: ByteArray?,
    ) : this(ref, companion, bytes, 10)

    /**
     * Most branches return Unit. Branch 3 returns a Pair, 4 a JSON string, 9 a decrypted String or
     * null, and 12 a Boolean. A slot holding the wrong type fails its cast with ClassCastException
     * before the branch does any work.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                val coreFlowTraceTiming = first as CoreFlowTrace.Timing
                val coreFlowTrace = second as CoreFlowTrace
                val str = third as String
                // Wall time in nanoseconds since the span began.
                val jNanoTime = System.nanoTime() - coreFlowTraceTiming.startNs
                val threadId = coreFlowTraceTiming.tid
                // CPU time is only comparable when the span ends on the thread that started it. A
                // negative recorded tid always makes this false.
                val sameThread = threadId >= 0 && threadId == Process.myTid()
                // Thread CPU nanoseconds spent since the span began, or -1 when measured on
                // another thread.
                val jThreadCpuTimeNanos = if (sameThread) Debug.threadCpuTimeNanos() - coreFlowTraceTiming.cpuNs else -1L
                // Wall time minus CPU time, clamped at zero and converted to ms. For example,
                // 12,000,000 ns wall and 4,500,000 ns CPU gives 7.5.
                val nonCpuMs = if (sameThread) (jNanoTime - jThreadCpuTimeNanos).coerceAtLeast(0L) / 1000000.0 else -1.0
                // Emits the stage name plus ".end". Each duration is divided by 1,000,000, so
                // 2,500,000 ns is logged as costMs=2.5. The CPU fields stay -1 when sameThread is
                // false.
                coreFlowTrace.event(coreFlowTraceTiming.stage + ".end", "span=" + coreFlowTraceTiming.spanId + " result=" + str + " costMs=" + (jNanoTime / 1000000.0) + " cpuMs=" + (if (sameThread) jThreadCpuTimeNanos / 1000000.0 else -1.0) + " nonCpuMs=" + nonCpuMs + " beginLogMs=" + (coreFlowTraceTiming.beginLogNs / 1000000.0) + " sameThread=" + sameThread)
                Unit
            }
            // If the context's job is already cancelled, ensureActive throws CancellationException
            // and neither callback runs.
            1 -> {
                val context = first as CoroutineContext
                val function0 = second as () -> Any?
                val function02 = third as () -> Any?
                context.ensureActive()
                // The second callback runs only if the first returns normally. Branch 2 follows
                // the same steps.
                function0.invoke()
                function02.invoke()
                Unit
            }
            2 -> {
                val context2 = first as CoroutineContext
                val function03 = second as () -> Any?
                val function04 = third as () -> Any?
                context2.ensureActive()
                function03.invoke()
                function04.invoke()
                Unit
            }
            3 -> {
                val coreRoomDatabase = first as CoreRoomDatabase
                val shopDataScopeToken = second as ShopDataScopeToken
                val function1 = third as (DiningQueueRepository.Scope) -> Any?
                val scope = DiningQueueRepository.Scope(coreRoomDatabase, shopDataScopeToken.shopId)
                val objInvoke = function1.invoke(scope)
                scope.publish(shopDataScopeToken)
                // scheduledResetApplied is read after publish, so the pair reports the scope's
                // state once publishing is done.
                Pair(objInvoke, scope.scheduledResetApplied)
            }
            4 -> {
                val coreRoomDatabase2 = first as CoreRoomDatabase
                val orderMutationRequest = second as OrderMutationRequest
                val shopDataScopeToken2 = third as ShopDataScopeToken
                // Captures the baseline for the request's order under the shop token. Its families
                // and notice feed every part of the JSON below.
                val kdsOrderNoticeBaselineCaptureBaseline = KdsOrderNoticeProducer.captureBaseline(orderMutationRequest.orderId, coreRoomDatabase2, shopDataScopeToken2)
                val shopId = shopDataScopeToken2.shopId
                val families = kdsOrderNoticeBaselineCaptureBaseline.families
                val type = orderMutationRequest.type
                // Chooses removal quantities keyed by root item from the mutation type's ordinal.
                // Ordinals 9 and 17 take every family's full quantity, 10 takes the single
                // cancelled dish, and every other type gives an empty list.
                val mapEmptyMap: Map<Long, BigDecimal> = when (type.ordinal) {
                    9, 17 -> families.associate { it.rootItemId to it.quantity }
                    10 -> {
                        // requireNotNull throws IllegalArgumentException when the cancellation
                        // input is missing.
                        val dishCancellationInput = requireNotNull(orderMutationRequest.dishCancellationInput)
                        val itemId = dishCancellationInput.itemId
                        // Package items skip the lookup, so their entity is null and the quantity
                        // comes from the input.
                        val orderGoodsItemEntity = if (dishCancellationInput.packageItem) null else coreRoomDatabase2.orderGoodsItemDao().getById(itemId, shopId)
                        // Weighed dishes use the stored quantity. Any other item converts the
                        // input quantity to BigDecimal.
                        val quantity = if (orderGoodsItemEntity?.weightDishes == true) {
                            requireNotNull(orderGoodsItemEntity.quantity)
                        } else {
                            BigDecimal(dishCancellationInput.quantity)
                        }
                        mapOf(itemId to quantity)
                    }
                    else -> emptyMap()
                }
                // Only MOVE_ORDER resolves a target desk. A missing target id or desk row throws
                // instead of producing a partial notice.
                val kdsNoticeMoveTarget = if (type == OrderMutationType.MOVE_ORDER) {
                    val moveTargetDeskId = requireNotNull(orderMutationRequest.moveTargetDeskId).toLong()
                    val deskInfo = requireNotNull(coreRoomDatabase2.deskInfoDao().getById(moveTargetDeskId, shopId))
                    val name = deskInfo.name ?: ""
                    // A null or blank desk name becomes "--".
                    KdsNoticeMoveTarget(deskInfo.id, if (name.isBlank()) "--" else name)
                } else {
                    null
                }
                val notice = kdsOrderNoticeBaselineCaptureBaseline.notice
                // Builds one object with the keys notice, families, commandRemovalQuantities and
                // commandMoveTarget, returned as a string.
                val jSONObjectPut = JSONObject().put("notice", JSONObject(notice.encode()))
                val jSONArray = JSONArray()
                for (dishFamilyInfo2 in families) {
                    // toPlainString keeps BigDecimal quantities out of exponent form, so 1E+1 is
                    // written as "10".
                    jSONArray.put(JSONObject().put("rootItemId", dishFamilyInfo2.rootItemId).put("quantity", dishFamilyInfo2.quantity.toPlainString()).put("itemIds", JSONArray(dishFamilyInfo2.itemIds)))
                }
                val jSONObjectPut2 = jSONObjectPut.put("families", jSONArray)
                val jSONArray2 = JSONArray()
                for (entry in mapEmptyMap.entries) {
                    jSONArray2.put(JSONObject().put("rootItemId", entry.key.toLong()).put("quantity", entry.value.toPlainString()))
                }
                val jSONObjectPut3 = jSONObjectPut2.put("commandRemovalQuantities", jSONArray2)
                // JSONObject.NULL keeps the commandMoveTarget key present with a null value when
                // the order is not being moved.
                val obj: Any = kdsNoticeMoveTarget?.let {
                    JSONObject().put("deskId", it.deskId).put("tableName", it.tableName)
                } ?: JSONObject.NULL
                jSONObjectPut3.put("commandMoveTarget", obj).toString()
            }
            5 -> {
                val coreFlowTrace2 = second as CoreFlowTrace
                val str2 = third as String
                // Logs the captured throwable with the flow id and stage name.
                CoreLogger.e("FlowTrace", "flow=" + coreFlowTrace2.id + " stage=" + str2, first as Throwable)
                Unit
            }
            // 6 stands in CoreFlowTraceLambda5.
            // 7 stands in CoreFlowTraceLambda5.
            // 8 stands in CoreFlowTraceLambda5.
            9 -> {
                val context = first as Context
                val checkpoint = second as () -> Any?
                val key = third as String
                // Uses mode 0, private to the app, on the application context.
                val sharedPreferences = context.applicationContext.getSharedPreferences("xyxpos_secure_secrets", 0)
                // checkpoint runs between each step, and anything it throws aborts the read at
                // that point.
                checkpoint.invoke()
                // A key with no stored envelope makes invoke return null at once.
                val envelope = sharedPreferences.getString(key, null) ?: return null
                checkpoint.invoke()
                // Envelopes longer than 65536 characters are deleted with a synchronous commit,
                // logged with the commit result, and read as null.
                if (envelope.length > 65536) {
                    val cleanupCommitted = sharedPreferences.edit().remove(key).commit()
                    SecretStorageFailureLogger.error("\u79d8\u5bc6\u4fe1\u5c01\u8fc7\u5927 key=" + key + " envelope=" + envelope + " cleanupCommitted=" + cleanupCommitted, null)
                    return null
                }
                // runCatching collects failures from key lookup, key creation and decryption so
                // they can be sorted below.
                val decryption = runCatching {
                    val applicationContext = context.applicationContext
                    val keyPair = CoreSecretStorage.findKeyPair()
                    checkpoint.invoke()
                    // Creates the envelope key pair when none is stored yet.
                    val privateKey = (keyPair ?: CoreSecretStorage.keyCreation.withKey("xyxpos_secret_envelope_v1", checkpoint, CoreFlowTraceLambda2(checkpoint, 19, applicationContext)) as KeyPair).private
                    // The key name is passed along with the envelope and private key.
                    CoreSecretEnvelopeCodec.decrypt(envelope, key, privateKey)
                }
                val error = decryption.exceptionOrNull()
                var decrypted: Any? = null
                if (error == null) {
                    decrypted = decryption.getOrNull()
                } else {
                    // Cancellation, interruption and slot wait timeouts are rethrown unchanged, so
                    // the stored entry is left in place.
                    if (error is CancellationException || error is InterruptedException || error is SecretSlotWaitTimeoutException) {
                        throw error
                    }
                    // Any other failure is treated as a damaged entry. It is logged, removed with
                    // commit, and logged again with the commit result.
                    SecretStorageFailureLogger.error("\u79d8\u5bc6\u89e3\u5bc6\u5931\u8d25 key=" + key + " envelope=" + envelope, error)
                    checkpoint.invoke()
                    val cleanupCommitted = sharedPreferences.edit().remove(key).commit()
                    SecretStorageFailureLogger.error("\u79d8\u5bc6\u635f\u574f\u6536\u5c3e key=" + key + " envelope=" + envelope + " cleanupCommitted=" + cleanupCommitted, null)
                }
                // After a damaged entry, decrypted stays null, so the caller gets null.
                val value = decrypted as String?
                checkpoint.invoke()
                value
            }
            10 -> {
                val ref = first as Ref.BooleanRef
                val companion = second as Duration.Companion
                val bytes = third as ByteArray?
                val connected = if (ref.element) {
                    // Opens the USB port through reflection first, then falls back to the regular connection.
                    val reflectiveOpen = runCatching {
                        // Reads the private port field of the companion class and makes it
                        // accessible.
                        val declaredField = Duration.Companion::class.java.getDeclaredField("port")
                        declaredField.isAccessible = true
                        val port = declaredField.get(companion)
                        // A null port gives false, which leads to the regular connection below.
                        if (port == null) {
                            false
                        } else {
                            val declaredMethod = port.javaClass.getDeclaredMethod("open")
                            declaredMethod.isAccessible = true
                            declaredMethod.invoke(port)
                            true
                        }
                    }
                    // A reflection failure is only logged as a warning, and the branch moves on to
                    // the fallback.
                    val error = reflectiveOpen.exceptionOrNull()
                    if (error != null) {
                        val message = error.message
                        CoreLogger.w("EscPosPrintExecutor", "SPRT USB \u6807\u7b7e\u6253\u5370\u53cd\u5c04\u6253\u5f00\u5931\u8d25: " + (message ?: ""))
                    }
                    // getOrDefault(false) treats a failed attempt as false, so openConnection is
                    // tried whenever reflection did not open the port.
                    reflectiveOpen.getOrDefault(false) || Duration.Companion.openConnection()
                } else {
                    Duration.Companion.openConnection()
                }
                // Nothing is written unless one of the attempts connected.
                if (!connected) {
                    throw IllegalStateException("SPRT \u6807\u7b7e\u6253\u5370\u673a\u8fde\u63a5\u5931\u8d25")
                }
                XLog.d("PrinterInstance", "abc at PrinterInstance.java sendBytesData() -------begin")
                val myPrinterPort = Duration.Companion.myPrinterPort
                // The result codes are -1 for no port, -2 for null or empty data, -3 for a failed
                // write, and the byte count on success.
                val written = if (myPrinterPort == null) {
                    XLog.e("PrinterInstance", "abc at PrinterInstance.java sendBytesData() sendBytesData failed! myPrinterPort is null")
                    -1
                } else if (bytes != null && bytes.isNotEmpty()) {
                    // Serial ports get 512-byte packets with 20 ms pauses. USB ports get
                    // 16384-byte packets with 5 ms pauses. Any other port gets a single write.
                    if (myPrinterPort is SerialPort) {
                        writePackets(myPrinterPort, bytes, 512, 20L, "\u7b2c", "SerialPort \u7b2c")
                    } else if (myPrinterPort !is USBPort) {
                        if (myPrinterPort.write(bytes) >= 0) {
                            logSendSuccess()
                            bytes.size
                        } else {
                            XLog.e("PrinterInstance", "abc at PrinterInstance.java sendBytesData() sendBytesData failed! BluetoothPort|WifiPort\u53d1\u9001\u5931\u8d25")
                            -3
                        }
                    } else {
                        writePackets(myPrinterPort, bytes, 16384, 5L, "USBPort \u7b2c", "USBPort \u7b2c")
                    }
                } else {
                    XLog.e("PrinterInstance", "abc at PrinterInstance.java sendBytesData() sendBytesData failed! srcData is null or srcData has no srcData!")
                    -2
                }
                val size = bytes?.size ?: 0
                // Any code other than the full length throws. Null bytes give size 0 against -2,
                // so they also throw.
                if (written != size) {
                    throw IllegalStateException("SPRT \u6807\u7b7e\u6253\u5370\u6570\u636e\u5199\u5165\u5931\u8d25: " + written + "/" + size)
                }
                Unit
            }
            11 -> {
                (first as (Any?, Any?) -> Any?).invoke(second, third)
                Unit
            }
            12 -> {
                val lifetime = first as AuthorizedCallbackLifetime
                val state = second as MutableState<*>
                // True only while the lifetime is active and the state still holds the captured
                // value.
                lifetime.active && state.value == third
            }
            13 -> {
                val dispatcher = first as CoreAuthorizedActionDispatcher
                val scope = second as LifecycleCoroutineScope
                val context = third as Context
                val executingGrant = dispatcher.executingGrant
                // Nothing runs without an executing grant. compareAndSet launches only when
                // cashDrawerExecuting was false and sets it in the same step.
                if (executingGrant != null && cashDrawerExecuting.compareAndSet(false, true)) {
                    val grantContext = executingGrant.context
                    val token = grantContext.token
                    val sessionId = grantContext.sessionId
                    // Launches the grant work in the lifecycle scope with the grant's token and
                    // session id, and attaches a completion handler.
                    Trace.`launchIsolated$default`(scope, null, `Recomposer$recompositionRunner$2`(context, token, sessionId, dispatcher, executingGrant, null, 14), 3)
                        .invokeOnCompletion(ADManagerUtilLambda0(9))
                }
                Unit
            }
            14 -> {
                val function = first as (CoreDevicePurposeOption) -> Any?
                val option = second as CoreDevicePurposeOption
                (third as MutableState<Any?>).value = null
                function.invoke(option)
                Unit
            }
            15 -> {
                val function = first as (String) -> Any?
                val language = second as AppLanguage
                val state = third as MutableState<Boolean>
                // Passes the enum name, not the enum, then sets the state to false.
                function.invoke(language.name)
                state.value = false
                Unit
            }
            16 -> {
                val config = first as SyncLocalDeviceConfig?
                val preferences = second as SyncLocalConfigPrefs
                val context = third as Context
                try {
                    // A null config removes "device_type" with commit. Otherwise saveCommitted
                    // must return true. Either failure counts as failed.
                    val failed = if (config == null) {
                        !(preferences.`this$0` as SharedPreferences).edit().remove("device_type").commit()
                    } else {
                        !preferences.saveCommitted(config)
                    }
                    if (failed) {
                        throw IllegalStateException("\u540c\u6b65\u914d\u7f6e\u4fdd\u5b58\u5931\u8d25")
                    }
                } catch (e: Exception) {
                    val sharedPreferences = context.applicationContext.getSharedPreferences("remote_device_binding_info", 0)
                    if (!sharedPreferences.edit().putBoolean("is_local", true).commit()) {
                        // A failed binding commit is attached as suppressed so the original error
                        // stays the one thrown.
                        e.addSuppressed(IllegalStateException("\u8bbe\u5907\u7ed1\u5b9a\u4fe1\u606f\u4fdd\u5b58\u5931\u8d25"))
                    }
                    throw e
                }
                Unit
            }
            17 -> {
                val function = first as () -> Any?
                val editor = second as SharedPreferences.Editor
                val snapshot = third as DeviceDirectorySnapshot
                // Runs the callback, queues the editor asynchronously with apply, then replaces
                // the published directory built from the snapshot.
                function.invoke()
                editor.apply()
                DeviceDirectoryRepository.publication = ConnectionPool(snapshot, 7)
                Unit
            }
            18 -> {
                val context = first as CoroutineContext
                val editor = second as SharedPreferences.Editor
                val snapshot = third as DeviceDirectorySnapshot
                // A cancelled context throws here, so the editor is never applied and publication
                // keeps its old value.
                context.ensureActive()
                editor.apply()
                DeviceDirectoryRepository.publication = ConnectionPool(snapshot, 7)
                Unit
            }
            19 -> {
                val context = first as DeviceControlRequestContext
                val previous = second as SyncLeaderFenceToken
                val proposed = third as SyncLeaderFenceToken
                val current = context.readMasterFence()
                // The fence may still be either the previous or the proposed token. With previous
                // A, proposed B and current C, the handoff is rejected.
                if (current != previous && current != proposed) {
                    throw IllegalStateException("MASTER_HANDOFF_ORIGIN_CHANGED previous=" + previous + " proposed=" + proposed + " current=" + current)
                }
                Unit
            }
            20 -> {
                val context = first as Context
                val token = second as ShopDataScopeToken
                val request = third as com.alibaba.fastjson.JSONObject
                val store = CoreDeviceUnbindStore
                val shopId = token.shopId
                val requestIds = setOf(request.getString("requestId"))
                // Locks the store object so this read, filter and save is not interleaved with
                // other code that locks it.
                synchronized(store) {
                    // Drops the reported entries of the given request.
                    val remaining = store.read(context, shopId).filterNot {
                        // An entry is kept unless it is both reported and carries this request's
                        // id.
                        it.getBooleanValue("reported") && requestIds.contains(it.getString("requestId"))
                    }
                    CoreDeviceUnbindStore.save(context, shopId, remaining)
                }
                Unit
            }
            21 -> {
                val sharedPreferences2 = first as SharedPreferences
                val shopDataScopeToken6 = second as ShopDataScopeToken
                val voice = third as DiningQueueVoice
                // Stores under per-shop keys, "enabled:" and "language:" followed by shopId, and
                // passes the language name or null. apply writes asynchronously.
                sharedPreferences2.edit().putBoolean("enabled:" + shopDataScopeToken6.shopId, voice.enabled).putString("language:" + shopDataScopeToken6.shopId, voice.language?.name).apply()
                Unit
            }
            22 -> {
                val account = first as PosStaffAccount?
                val state = second as MutableState<Boolean>
                val deadline = third as MutableLongState
                // A null account leaves both states unchanged.
                if (account != null) {
                    state.value = true
                    // Sets the deadline 30,000 ms ahead on the elapsed-realtime clock, so 100,000
                    // becomes 130,000.
                    deadline.longValue = SystemClock.elapsedRealtime() + 30000
                }
                Unit
            }
            23 -> {
                val focusManager = first as FocusManager
                val controller = second as SoftwareKeyboardController?
                val function = third as () -> Any?
                focusManager.clearFocus()
                controller?.hide()
                function.invoke()
                Unit
            }
            24 -> {
                val selectedPath = first as MutableState<String?>
                val entries = second as MutableState<List<CoreLocalImageEntry>>
                val pending = third as MutableState<Any?>
                val value = selectedPath.value
                // Moves up to the parent folder unless the path is one of the listed images.
                val next = if (value != null) {
                    // "/sdcard/pics", if not a listed image, becomes "/sdcard". The root path has
                    // no parent and gives null.
                    if (entries.value.any { it.path == value }) null else File(value).parent
                } else {
                    null
                }
                selectedPath.value = next
                // Clears the pending value on every call.
                pending.value = null
                Unit
            }
            25 -> {
                val context = first as Context
                val launcher = second as ManagedActivityResultLauncher<Intent, *>
                val state = third as MutableState<Boolean>
                // With read access already granted, only the state is set. Otherwise the
                // permission screen is launched with the review and public-files extras.
                if (Okio.canReadPublicFiles(context)) {
                    state.value = true
                } else {
                    try {
                        val intent = Intent()
                            .setClassName(context.packageName, "com.selvero.xyxpos.ordersystem.ui.PermissionActivity")
                            .putExtra("com.selvero.xyxpos.permissions.REVIEW", true)
                            .putExtra("com.selvero.xyxpos.permissions.REQUEST_PUBLIC_FILES", true)
                        launcher.launch(intent)
                    } catch (e: Exception) {
                        CoreLogger.e("AppBackground", "\u6253\u5f00\u6587\u4ef6\u6388\u6743\u5931\u8d25", e)
                        CoreProminentNoticeManager.showError(context.getString(R.string.setting_background_permission))
                    }
                }
                Unit
            }
            26 -> {
                val executor = first as ThreadPoolExecutor
                val record = second as BackStackRecord
                val key = third as String
                // Stops the executor's threads before removing the entry under key from the
                // record's mManager map.
                executor.shutdownNow()
                (record.mManager as LinkedHashMap<String, Any?>).remove(key)
                Unit
            }
            27 -> {
                val phase = third as String
                val envelope = first as MasterDataSyncEnvelope
                val error = second as Exception
                // Logs the phase with the encoded envelope so the failed payload can be seen in
                // the log.
                CoreLogger.e("MasterDataSyncCodec", "master data publication failed phase=" + phase + " envelope=" + MasterDataSyncCodec.encode(envelope), error)
                Unit
            }
            28 -> {
                val context = first as DeviceControlRequestContext
                val manager = second as MasterSlaveSyncManager
                val original = third as SyncDeviceProfile
                // requireCurrent runs first, so the profile is only compared if it does not throw.
                context.requireCurrent()
                val profile = manager.latestRoleDecision?.localProfile
                // isHost != true also rejects a null flag. The serial number and masterSinceMillis
                // must both still match the original profile.
                if (profile == null || profile.isHost != true || profile.sn != original.sn || profile.masterSinceMillis != original.masterSinceMillis) {
                    throw IllegalStateException("\u901a\u4fe1\u51ed\u636e\u53d1\u9001\u6765\u6e90\u5df2\u53d8\u5316 original=" + original + " current=" + profile)
                }
                Unit
            }
            else -> {
                // Reached by any classId without its own branch.
                OrderSyncTaskService.schedulePreparedOrderRetry(first as CoreRoomDatabase, second as OrderSyncTaskService.PreparedOrderSyncPlan, third as ShopDataScopeToken)
                Unit
            }
        }
    }

    /**
     * Writes [bytes] in packets of [packetSize] bytes, pausing [pauseMillis] after each full packet.
     * Returns the written length, or -3 when the last write fails.
     */
    private fun writePackets(
        port: BasePrinterPort,
        bytes: ByteArray,
        packetSize: Int,
        pauseMillis: Long,
        packetFailureLabel: String,
        singleFailureLabel: String,
    ): Int {
        // For 1300 bytes and 512-byte packets: packets is 2, fullLength is 1024 and rest holds 276
        // bytes.
        val packets = bytes.size / packetSize
        val packet = ByteArray(packetSize)
        val fullLength = packets * packetSize
        val rest = ByteArray(bytes.size - fullLength)
        if (packets >= 1) {
            for (index in 0 until packets) {
                System.arraycopy(bytes, index * packetSize, packet, 0, packetSize)
                // Full packets go to the companion's current port, and their write results are
                // ignored. Only the final write decides the return value.
                Duration.Companion.myPrinterPort.write(packet)
                try {
                    // An interruption during the pause is only printed, and the loop continues.
                    Thread.sleep(pauseMillis)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            System.arraycopy(bytes, fullLength, rest, 0, bytes.size - fullLength)
            // The remainder is written even when it is empty, which happens when the length is an
            // exact multiple of packetSize.
            return if (Duration.Companion.myPrinterPort.write(rest) >= 0) {
                logSendSuccess()
                bytes.size
            } else {
                XLog.e("PrinterInstance", "abc at PrinterInstance.java sendBytesData() sendBytesData failed! " + packetFailureLabel + packets + "\u5305\u53d1\u9001\u5931\u8d25")
                -3
            }
        }
        // Data shorter than one packet is written once through the given port.
        return if (port.write(bytes) >= 0) {
            logSendSuccess()
            bytes.size
        } else {
            XLog.e("PrinterInstance", "abc at PrinterInstance.java sendBytesData() sendBytesData failed! " + singleFailureLabel + packets + "\u5305\u53d1\u9001\u5931\u8d25")
            -3
        }
    }

    /**
     * Shared success logging for the single-write path and both packet paths.
     */
    private fun logSendSuccess() {
        XLog.d("PrinterInstance", "abc at PrinterInstance.java sendBytesData() sendBytesData success!")
        XLog.d("PrinterInstance", "abc at PrinterInstance.java sendBytesData() -------end")
    }
}
