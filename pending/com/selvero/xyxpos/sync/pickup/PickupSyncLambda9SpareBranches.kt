/*
 * Runs one of many one-argument actions, chosen by classId, using three captured values (first,
 * second, third) and the argument p1. The branches cover pickup-fact persistence, Compose
 * disposable effects for a layout listener and a full-screen dialog, inventory acknowledgement
 * cleanup, staff-session registry merging, authorization context building, chunked resource reads
 * for device control, lazy-list registration, and LAN frame completion. Kinds 15 to 25 delegate to
 * private helpers that cast the same three captures. Branches without an explicit return end at
 * the shared return Unit. Any classId without its own branch, 7 and 9 included, falls to the final
 * Dispatcher branch.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.sync.pickup.ticket
import android.content.Context
import android.view.View
import androidx.activity.ComponentDialog
import androidx.appcompat.widget.AppTooltipPopup
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.runtime.`Recomposer$writeObserverOf$1`
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.platform.AndroidFontResourceLoader
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import com.selvero.xyxpos.sync.core.Trace
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.base.BaseActivityLambda12
import com.selvero.xyxpos.core.base.BasePosActivityLambda3
import com.selvero.xyxpos.core.base.BasePosActivityLambda5
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.generated.dao.DeskInfoDao_Impl
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManagerLambda1
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.H5AutomaticApprovalCoordinator
import com.selvero.xyxpos.core.data.order.MutationRecoveryWorker
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentCoordinator
import com.selvero.xyxpos.core.data.payment.PaymentCreationOperation
import com.selvero.xyxpos.core.data.payment.PaymentCreationPurpose
import com.selvero.xyxpos.core.data.payment.PaymentPaySourceEnum
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.staff.StaffLoginRegistryMemorySnapshot
import com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry
import com.selvero.xyxpos.core.data.sync.SyncBackendAcknowledgementBatch
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommand
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandAction
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandResult
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import com.selvero.xyxpos.core.diningqueue.DiningQueueCounter
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository.Scope
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupCommand
import com.selvero.xyxpos.core.pickup.PickupFact
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizationContext
import com.selvero.xyxpos.core.ui.card.AppMenuCardStyle
import com.selvero.xyxpos.core.ui.device.CoreMasterConnectionWindowLambda2
import com.selvero.xyxpos.core.ui.dialog.BaseDialogOnDispose2
import com.selvero.xyxpos.core.ui.image.CorePublicFileCache
import com.selvero.xyxpos.core.util.ADManagerUtilLambda0
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.realdata.ManualStoreConfigurationSync
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin
import com.selvero.xyxpos.pos.diningqueue.DiningQueueInput
import com.selvero.xyxpos.setting.LoadKdsStallsAction
import com.selvero.xyxpos.setting.SettingScreenLambda3
import com.selvero.xyxpos.setting.SettingScreenDeviceListItems3
import com.selvero.xyxpos.setting.SettingScreenShopDeviceItems3
import com.selvero.xyxpos.setting.SettingScreenSettingRowsItems2
import com.selvero.xyxpos.setting.bean.SettingSection
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogOverlay.DocumentRules
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.LanSyncLocatorLambda0
import com.selvero.xyxpos.sync.core.LanTcpFrameResult
import com.selvero.xyxpos.sync.core.LanTcpFrameRouter
import com.selvero.xyxpos.sync.core.LanTcpFrameRouter.Completion
import com.selvero.xyxpos.sync.core.LanTcpFrameRouter.Pending
import com.selvero.xyxpos.sync.message.BusinessMessageManagerLambda8
import com.selvero.xyxpos.sync.model.SyncAutoInitRequest
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.order.MasterDataRequestPolicyIntent
import com.google.common.base.Preconditions
import com.selvero.xyxpos.sync.XLog
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.StandaloneCoroutine
import kotlinx.coroutines.android.`HandlerContext$scheduleResumeAfterDelay$1`
import kotlinx.coroutines.channels.BufferedChannel
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.MultipartBody
import org.json.JSONObject

/**
 * Spare copy of PickupSyncLambda9 as the first commit merged it. PickupSyncLambda9 keeps kind 7 (the
 * payment-creation fingerprint KdsOrderNoticeProducerLambda3 calls) and kind 9 (a dining-queue command
 * run in a write scope, reached through sync.diningqueue.DiningQueueOperations); the other kinds stand
 * here: nothing in this build constructs them with the captures they read.
 */
class PickupSyncLambda9SpareBranches(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val classId: Int,
) : Function1<Any?, Any?> {
    /**
     * Branches that return explicitly produce a value. Every other branch reaches the final return
     * Unit.
     */
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            // Kind 0 sets the captured flag before persisting, so it reads true even if persist
            // throws. The fact is stored as JSON under "pickup_fact:<shopId>:<orderId>".
            0 -> {
                (first as Ref.BooleanRef).element = true
                val origin = second as PickupSync.Origin
                val command = third as PickupCommand
                val record = p1 as PickupFact
                PickupSync.persist(origin, "pickup_fact:${origin.token.shopId}:${command.orderId}", JSON.toJSONString(record))
            }
            // Kind 1 adds a global layout listener to the root view. It returns the object built
            // from the view, the number 8 and that listener as the effect's result.
            1 -> {
                val rootView = first as View
                val activity = second as BaseActivity
                val isKeyboard = third as MutableState<Boolean>
                return (p1 as DisposableEffectScope).run {
                    val listener = BaseActivityLambda12(activity, rootView, isKeyboard)
                    rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
                    BaseDialogOnDispose2(rootView, 8, listener)
                }
            }
            // Kind 2 finishes an inventory report once the backend has acknowledged it. The shop
            // token is checked before each phase, then the outbox message and every event in the
            // batch are marked acknowledged.
            2 -> {
                val token = first as ShopDataScopeToken
                val database = second as CoreRoomDatabase
                val receipt = third as List<GoodsInventoryEntity>
                val acknowledgements = p1 as Pair<GoodsInventoryReportManager.InventoryLanOutboxReceipt, SyncBackendAcknowledgementBatch>
                val outboxReceipt = acknowledgements.first
                val batch = acknowledgements.second
                ShopDataScope.requireUnchanged(token)
                val shopId = token.shopId
                SyncEventLedger.markBackendAcknowledged(shopId, database, token, outboxReceipt.messageId)
                val expectedShopToken = batch.expectedShopToken
                ShopDataScope.requireUnchanged(expectedShopToken)
                val eventIds = batch.eventIds
                // Holds the first per-event failure. Later failures are attached to it, so one bad
                // event id does not stop the remaining ones.
                var cleanupFailure: Exception? = null
                for (eventId in eventIds) {
                    try {
                        SyncEventLedger.markBackendAcknowledged(batch.shopId, batch.database, expectedShopToken, eventId)
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        ShopDataScope.requireUnchanged(expectedShopToken)
                        CoreLogger.e("SyncEventLedger", "后台确认单项收尾失败 eventId=$eventId token=$expectedShopToken capturedEventIds=$eventIds", exception)
                        val previous = cleanupFailure
                        if (previous == null) {
                            cleanupFailure = exception
                        } else if (previous !== exception) {
                            previous.addSuppressed(exception)
                        }
                    }
                }
                // The token is checked again after the loop. A collected failure is thrown before
                // any inventory is applied, so the receipt step runs only when every event
                // succeeded.
                ShopDataScope.requireUnchanged(expectedShopToken)
                cleanupFailure?.let { throw it }
                // An empty receipt skips the apply step. One entity from another shop rejects the
                // whole receipt before any of it is applied.
                if (receipt.isNotEmpty()) {
                    if (receipt.any { it.deptId != shopId }) {
                        throw IllegalArgumentException("库存上报结果包含其它店铺数据")
                    }
                    ConfirmedLocalMutation.executionGate.withLifecycle(GoodsInventoryManagerLambda1(database, token, receipt, 0))
                }
            }
            // Kind 3 only logs the LAN failure with its trigger, shop id and entities. It does not
            // rethrow.
            3 -> {
                val trigger = first as String
                val token = second as ShopDataScopeToken
                val receipt = third as List<GoodsInventoryEntity>
                val failure = p1 as Exception
                CoreLogger.e("GoodsInv", "库存 LAN 入账失败，继续 HTTP trigger=$trigger shopId=${token.shopId} entities=$receipt", failure)
            }
            // Kind 4 runs the pending-rows validation before the query and again after
            // serialization. The JSON is returned only if that second call does not throw.
            4 -> {
                val models = first as ConnectionPool
                val token = second as ShopDataScopeToken
                val database = third as CoreRoomDatabase
                return (p1 as String).run {
                    ConfirmedLocalMutation.`captureOrderProjectionPendingRows$validate`(database, token)
                    val orderModel = models.query(this)
                    JSON.toJSONString(orderModel).also { ConfirmedLocalMutation.`captureOrderProjectionPendingRows$validate`(database, token) }
                }
            }
            // Kind 5 removes the owner's job entry under the jobs lock, but only while it still
            // holds this coroutine, so a newer job for the same owner survives. The events channel
            // is then closed.
            5 -> {
                val events = first as BufferedChannel<*>
                val owner = second as Triple<*, *, *>
                val active = third as StandaloneCoroutine
                synchronized(H5AutomaticApprovalCoordinator.jobs) {
                    if (H5AutomaticApprovalCoordinator.jobs[owner]?.job === active) H5AutomaticApprovalCoordinator.jobs.remove(owner)
                }
                events.close(null)
            }
            // Kind 6 drops the claim under the claims map's lock only if this exact claim is still
            // registered for the key. Its wakeup channel is closed either way.
            6 -> {
                val request = first as MutationRecoveryWorker
                val active = second as MutationRecoveryWorker.Claim
                val key = third as MutationRecoveryWorker.Origin
                val claims = request.applicationInfo as LinkedHashMap<Any?, Any?>
                synchronized(claims) {
                    val registered = claims[key]
                    if (registered === active) claims.remove(key)
                }
                active.wakeups.close(null)
            }
            // kind 7 stands in PickupSyncLambda9.
            8 -> {
                // Kind 8 builds the next registry snapshot from the current one, p1, and the
                // captured removals and sessions.
                val removedSessionIds = first as Map<String, Long>
                val recoveredSessions = second as List<PosStaffLoginSession>
                val currentSession = third as PosStaffLoginSession?
                val current = p1 as StaffLoginRegistryMemorySnapshot
                val removedIds = current.removedSessionIds
                // Merge removal marks, keeping the latest one per session id.
                val mergedRemovedIds = (removedIds.keys + removedSessionIds.keys).associateWith { sessionId ->
                    maxOf(removedIds[sessionId] ?: 0L, removedSessionIds[sessionId] ?: 0L)
                }
                // associateBy keeps the last recovered session for each serial number.
                val activeSessions = recoveredSessions.asSequence()
                    .filterNot(BusinessMessageManagerLambda8(mergedRemovedIds, 2) as (PosStaffLoginSession) -> Boolean)
                    .associateBy { it.sn }
                    .toMutableMap()
                // The current session is added last, so it replaces a recovered session with the
                // same serial. It is added only if it is valid and not marked removed.
                if (currentSession != null && StaffLoginSessionRegistry.isRegistrySessionValid(currentSession) && currentSession.sessionId !in mergedRemovedIds) {
                    activeSessions[currentSession.sn] = currentSession
                }
                val updated = StaffLoginRegistryMemorySnapshot(
                    activeSessions.toMap(),
                    mergedRemovedIds,
                )
                // The branch returns the new snapshot paired with Unit.
                return Pair(updated, Unit)
            }
            // kind 9 stands in PickupSyncLambda9.
            10 -> {
                // Kind 10 builds the authorization context for an activity name. Main and checkout
                // pages count as protected.
                val isMainPage = first as BasePosActivityLambda3
                val isCheckoutPage = second as BasePosActivityLambda3
                val sessionContext = third as BasePosActivityLambda5
                val activity = p1 as String
                val token = ShopDataScope.captureTokenOrNull()
                val mainPage = isMainPage.invoke(activity) as Boolean
                val protectedPage = isCheckoutPage.invoke(activity) as Boolean || mainPage
                // The staff session is kept only when sessionContext allows it and, for protected
                // pages, only when the login was established in this process.
                val staffSession = PosStaffSession.peekCurrentLoginSession()
                    .takeIf { sessionContext.invoke() as Boolean && (!protectedPage || PosStaffSession.isLoginEstablishedInCurrentProcess()) }
                // Without a shop token the result is null. A protected page still gets a context
                // with null session and staff ids. An unprotected page with no session gets null.
                return if (token != null && (staffSession != null || protectedPage)) {
                    CoreAuthorizationContext(
                        token,
                        staffSession?.sessionId,
                        staffSession?.staffId,
                    )
                } else null
            }
            // Kind 11 registers one lazy-list item per model. The key, content-type and content
            // builders all read the same models list.
            11 -> {
                val models = first as List<*>
                val selected = second as String
                val onSelect = third as Function1<Any?, Unit>
                (p1 as androidx.compose.foundation.lazy.LazyListIntervalContent).run {
                    items(
                        models.size,
                        `Recomposer$writeObserverOf$1`(ADManagerUtilLambda0(10), 16, models),
                        SettingScreenSettingRowsItems2(2, models),
                        ComposableLambdaImpl(-632812321, true, SettingScreenDeviceListItems3(models, selected, onSelect, 2)),
                    )
                }
            }
            // Kind 12 shows a dialog that cannot be cancelled and hosts a ComposeView tied to the
            // parent composition context. It returns the object built from that view and the
            // dialog as the effect's result.
            12 -> {
                val context = first as android.app.Activity
                val parent = second as androidx.compose.runtime.ComposerImpl.CompositionContextImpl
                val showDialog = third as MutableState<Boolean>
                return (p1 as DisposableEffectScope).run {
                    val dialog = ComponentDialog(
                        context,
                        android.R.style.Theme_DeviceDefault_NoActionBar,
                    )
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                    val composeView = ComposeView(context).apply {
                        setParentCompositionContext(parent)
                        setViewCompositionStrategy(AndroidFontResourceLoader.`INSTANCE$1`)
                        setContent(ComposableLambdaImpl(-2016055102, true, CoreMasterConnectionWindowLambda2(showDialog, 0)))
                    }
                    dialog.setContentView(composeView)
                    // The dark background and decor-fits-system-windows are set before show. The
                    // full-screen layout and hidden system bars are applied after show.
                    dialog.window?.let { window ->
                        window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.rgb(25, 25, 28)))
                        WindowCompat.setDecorFitsSystemWindows(window, true)
                    }
                    dialog.show()
                    dialog.window?.run {
                        setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.MATCH_PARENT)
                        // Full-screen: system bars stay hidden and show transiently on swipe.
                        WindowInsetsControllerCompat(this, decorView).apply {
                            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                            hide(WindowInsetsCompat.Type.systemBars())
                        }
                    }
                    BaseDialogOnDispose2(composeView, 10, dialog)
                }
            }
            // Kind 13 serves a cached file to a device-control request. The request must still be
            // current before any file access. "RESOURCE_META" returns the file length and sha256,
            // "RESOURCE_CHUNK" returns one Base64 chunk, and any other action fails with
            // UNKNOWN_RESOURCE_ACTION.
            13 -> {
                val request = first as DeviceControlRequestContext
                val action = second as String
                val requestPayload = third as org.json.JSONObject
                val file = p1 as CorePublicFileCache.Resource
                val sha256 = file.sha256
                val source = file.file
                request.requireCurrent()
                return if (action == "RESOURCE_META") {
                    org.json.JSONObject()
                        .put("length", source.length())
                        .put("sha256", sha256)
                } else {
                    check(action == "RESOURCE_CHUNK") { "UNKNOWN_RESOURCE_ACTION" }
                    // getLong, getInt and getString throw JSONException when a field is missing.
                    val offset = requestPayload.getLong("offset")
                    val size = requestPayload.getInt("size")
                    // The chunk request must name the same sha256, start inside the file, and ask
                    // for 1 to 131072 bytes. Otherwise check throws IllegalStateException.
                    check(requestPayload.getString("sha256") == sha256 && offset in 0 until source.length() && size in 1..131072)
                    // The buffer is cut to the bytes left in the file. For example, length 300000,
                    // offset 262144 and size 131072 read 37856 bytes.
                    val data = ByteArray(minOf(size.toLong(), source.length() - offset).toInt())
                    // use closes the file even when seek or readFully throws. readFully throws
                    // EOFException if the file has shrunk.
                    java.io.RandomAccessFile(source, "r").use { file ->
                        file.seek(offset)
                        file.readFully(data)
                    }
                    org.json.JSONObject()
                        .put("offset", offset)
                        .put("body", android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP))
                }
            }
            // Kind 14 queues a manual refresh under the request id p1. error throws
            // IllegalStateException when the task is not accepted.
            14 -> {
                val application = first as Context
                val stallDisplayNameFormat = second as List<*>
                val originalTime = third as MasterDataRefreshOrigin
                return (p1 as String).run {
                    if (!ManualStoreConfigurationSync.enqueueCaptured(
                            application,
                            stallDisplayNameFormat,
                            "manual_refresh",
                            originalTime,
                            this,
                        )
                    ) {
                        error("手动同步任务未被系统接收 requestId=$this token=${originalTime.request.token}")
                    }
                }
            }
            // Kinds 15 to 25 return the result of their helper, which reads the same three
            // captures.
            15 -> return invokeListLauncherOffset(p1)
            16 -> return invokeManagementMenuLabel(p1)
            17 -> return invokeTakePanelKey(p1)
            18 -> return invokeNavigationLazyRow(p1)
            19 -> return invokeCardStyleSelected(p1)
            20 -> return invokePrinterConfigRules(p1)
            21 -> return invokeStallSelectionLazyColumn(p1)
            22 -> return invokeTableDisplayLazyColumn(p1)
            23 -> return invokeLocationAddress(p1)
            24 -> return invokePeerProfileMatch(p1)
            25 -> return invokeFrameResultCompletion(p1)
            else -> {
                // The last branch works under the lock on runningAsyncCalls. Only when
                // runningSyncCalls still holds this exact builder is it cleared and started with
                // the token and the intent stored in parts, if that intent is non-null.
                val dispatcher = first as Dispatcher
                val builder = second as MultipartBody.Builder
                val token = third as ShopDataScopeToken
                synchronized(dispatcher.runningAsyncCalls) {
                    if ((dispatcher.runningSyncCalls as MultipartBody.Builder?) === builder) {
                        dispatcher.runningSyncCalls = null
                        val parts = builder.parts as MasterDataRequestPolicyIntent?
                        if (parts != null) {
                            dispatcher.start(token, parts)
                        }
                    }
                }
            }
        }
        return Unit
    }

    /**
     * Copies the target offset into the float state and sets the dragging flag.
     */
    private fun invokeListLauncherOffset(page: Any?): Any? {
        val targetOffset = first as State<*>
        val offsetState = second as ParcelableSnapshotMutableFloatState
        val dragging = third as MutableState<Boolean>
        offsetState.floatValue = (targetOffset.value as Number).toFloat()
        dragging.value = true
        return Unit
    }

    /**
     * Maps a string resource id to one of the three captured labels. Any id other than the two
     * named ones gives the third label.
     */
    private fun invokeManagementMenuLabel(base: Any?): Any? {
        val self = first as String
        val remove = second as String
        val next = third as String
        return when (base as Int) {
            R.string.queue_self_service -> self
            R.string.queue_reset -> remove
            else -> next
        }
    }

    /**
     * Edits the phone number, up to 20 characters, or the guest count, up to 3, with one keypad
     * key. "clear" empties the field and "erase" drops the last character.
     */
    private fun invokeTakePanelKey(value: Any?): Any? {
        val state = first as DiningQueueInput
        val onChange = second as Function1<DiningQueueInput, Unit>
        val editingPhone = third as MutableState<Boolean>
        val key = value as String
        val source = if (editingPhone.value) state.phone else state.guests
        val max = if (editingPhone.value) 20 else 3
        // Other keys append and then cut to the limit. For example, guests "12" plus "34" becomes
        // "123", and "123" plus "5" stays "123".
        val next = when (key) {
            "clear" -> ""
            "erase" -> source.dropLast(1)
            else -> (source + key).take(max)
        }
        onChange(if (editingPhone.value) state.copy(phone = next) else state.copy(guests = next))
        return Unit
    }

    /**
     * Registers one lazy-row item per settings destination, with the active section and the
     * navigation callback passed to the item content.
     */
    private fun invokeNavigationLazyRow(page: Any?): Any? {
        val destinations = first as List<*>
        val active = second as SettingSection
        val navigate = third as Function1<Any, Unit>
        (page as androidx.compose.foundation.lazy.LazyListIntervalContent).run {
            items(
                destinations.size,
                `Recomposer$writeObserverOf$1`(SettingScreenLambda3(9), 24, destinations),
                SettingScreenSettingRowsItems2(8, destinations),
                ComposableLambdaImpl(-632812321, true, SettingScreenDeviceListItems3(destinations, active, navigate, 3)),
            )
        }
        return Unit
    }

    /**
     * The loading flag blocks a second launch while it is set. The action runs on Main.immediate
     * with the same flag passed to it.
     */
    private fun invokeCardStyleSelected(style: Any?): Any? {
        val coroutineScope = first as CoroutineScope
        val loading = second as MutableState<Boolean>
        val context = third as Context
        val selected = style as AppMenuCardStyle
        if (!loading.value) {
            loading.value = true
            Trace.launchIsolated(
                coroutineScope,
                Dispatchers.Main.immediate,
                LoadKdsStallsAction(context, selected, loading, null, 25),
            )
        }
        return Unit
    }

    /**
     * The third capture is only cast, so a wrong type throws. The emitted state copies the current
     * one with only the front-desk scene's rules replaced.
     */
    private fun invokePrinterConfigRules(rules: Any?): Any? {
        val onUiStateChange = first as Function1<PrinterConfigDialogUiState, Unit>
        val currentUiState = second as PrinterConfigDialogUiState
        third as DocumentRules
        val frontDeskScene = currentUiState.frontDeskScene
        onUiStateChange(
            currentUiState.copy(
                frontDeskScene = frontDeskScene.copy(
                    rules = rules as List<Nothing>,
                ),
            ),
        )
        return Unit
    }

    /**
     * Registers one lazy-column item per stall node, passing the expanded ids and selection state
     * to the item content.
     */
    private fun invokeStallSelectionLazyColumn(page: Any?): Any? {
        val nodes = first as List<*>
        val expandedNodeIds = second as MutableState<*>
        val selected = third as MutableState<*>
        (page as androidx.compose.foundation.lazy.LazyListIntervalContent).run {
            items(
                nodes.size,
                `HandlerContext$scheduleResumeAfterDelay$1`(SettingScreenLambda3(28), 7, nodes),
                SettingScreenSettingRowsItems2(14, nodes),
                ComposableLambdaImpl(-632812321, true, SettingScreenShopDeviceItems3(nodes, nodes, expandedNodeIds, selected, 1)),
            )
        }
        return Unit
    }

    /**
     * Registers one lazy-column item per table-display model, with the selected ids and the toggle
     * callback.
     */
    private fun invokeTableDisplayLazyColumn(page: Any?): Any? {
        val models = first as List<*>
        val selectedIds = second as Set<*>
        val onToggle = third as Function1<Any?, Unit>
        (page as androidx.compose.foundation.lazy.LazyListIntervalContent).run {
            items(
                models.size,
                `HandlerContext$scheduleResumeAfterDelay$1`(LanSyncLocatorLambda0(6), 13, models),
                SettingScreenSettingRowsItems2(17, models),
                ComposableLambdaImpl(-632812321, true, SettingScreenDeviceListItems3(models, selectedIds, onToggle, 4)),
            )
        }
        return Unit
    }

    /**
     * Records the location's address in the shared ref, then reports that route to the manager as
     * connected for the peer.
     */
    private fun invokeLocationAddress(location: Any?): Any? {
        val connectedAddress = first as Ref.ObjectRef<String?>
        val manager = second as MasterSlaveSyncManager
        val peer = third as SyncPeer
        val address = (location as SyncDeviceLocation).address
        connectedAddress.element = address
        manager.peerConnectionRoutes.connected(peer, address)
        return Unit
    }

    /**
     * Keeps a discovered peer only if it is not the requesting device and shares the target's sync
     * scope. A later peer with the same serial replaces an earlier one.
     */
    private fun invokePeerProfileMatch(peer: Any?): Any? {
        val request = first as SyncAutoInitRequest
        val targetProfile = second as SyncDeviceProfile
        val preferredPeers = third as ConcurrentHashMap<String, SyncPeer>
        val syncPeer = peer as SyncPeer
        val profile = syncPeer.profile
        if (profile.sn != request.sn && XLog.isSameSyncScope(targetProfile, profile)) {
            preferredPeers[profile.sn] = syncPeer
        }
        return Unit
    }

    private fun invokeFrameResultCompletion(result: Any?): Any? {
        val closed = first as AtomicBoolean
        val owner = second as LanTcpFrameRouter
        val pending = third as Pending
        val frameResult = result as LanTcpFrameResult
        // Only the first result of a pending frame is handed to the selector loop.
        if (closed.compareAndSet(false, true)) {
            val isActive = owner.isActive
            val selector = owner.selector
            // The result is queued only while the router is active and its selector is open. If
            // not, it is dropped with the closed flag already set. wakeup lets the selector loop
            // collect the queued completion.
            if (isActive.invoke() as Boolean && selector.isOpen) {
                owner.completions.add(Completion(pending, frameResult))
                selector.wakeup()
            }
        }
        return Unit
    }
}
