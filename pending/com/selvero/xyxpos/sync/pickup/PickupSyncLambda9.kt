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
 * Single callable that packs many unrelated callbacks; classId picks the branch, and first, second
 * and third are values captured when the callback was built. Each branch casts them to the types
 * its caller stored, so a classId paired with the wrong captures fails with ClassCastException on
 * first use.
 */
class PickupSyncLambda9(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val classId: Int,
) : Function1<Any?, Any?> {
    /**
     * p1 is the callback argument and its type depends on classId. Branches without their own
     * return yield Unit.
     */
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> {
                (first as Ref.BooleanRef).element = true
                val origin = second as PickupSync.Origin
                val command = third as PickupCommand
                val record = p1 as PickupFact
                // Key format is "pickup_fact:<shopId>:<orderId>", for example
                // "pickup_fact:12:345".
                PickupSync.persist(origin, "pickup_fact:${origin.token.shopId}:${command.orderId}", JSON.toJSONString(record))
            }
            1 -> {
                val rootView = first as View
                val activity = second as BaseActivity
                val isKeyboard = third as MutableState<Boolean>
                return (p1 as DisposableEffectScope).run {
                    val listener = BaseActivityLambda12(activity, rootView, isKeyboard)
                    // The returned value is given the same listener instance that was registered
                    // here.
                    rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
                    BaseDialogOnDispose2(rootView, 8, listener)
                }
            }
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
                var cleanupFailure: Exception? = null
                // Every event id is attempted even after one fails, so one bad entry does not
                // leave the rest unacknowledged.
                for (eventId in eventIds) {
                    try {
                        SyncEventLedger.markBackendAcknowledged(batch.shopId, batch.database, expectedShopToken, eventId)
                    } catch (exception: CancellationException) {
                        // Cancellation is rethrown at once and is never collected as a cleanup
                        // failure.
                        throw exception
                    } catch (exception: Exception) {
                        // The shop scope is checked again before the failure is recorded, so a
                        // shop change surfaces as a scope error rather than a ledger error.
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
                ShopDataScope.requireUnchanged(expectedShopToken)
                // Collected failures are thrown only after a final scope check. Inventory is
                // applied only when every acknowledgement succeeded.
                cleanupFailure?.let { throw it }
                if (receipt.isNotEmpty()) {
                    // An empty receipt skips this step. A receipt containing any other shop's
                    // entity is rejected before anything is applied.
                    if (receipt.any { it.deptId != shopId }) {
                        throw IllegalArgumentException("库存上报结果包含其它店铺数据")
                    }
                    ConfirmedLocalMutation.executionGate.withLifecycle(GoodsInventoryManagerLambda1(database, token, receipt, 0))
                }
            }
            3 -> {
                val trigger = first as String
                val token = second as ShopDataScopeToken
                val receipt = third as List<GoodsInventoryEntity>
                val failure = p1 as Exception
                // The failure is only logged and not rethrown.
                CoreLogger.e("GoodsInv", "库存 LAN 入账失败，继续 HTTP trigger=$trigger shopId=${token.shopId} entities=$receipt", failure)
            }
            4 -> {
                val models = first as ConnectionPool
                val token = second as ShopDataScopeToken
                val database = third as CoreRoomDatabase
                return (p1 as String).run {
                    // Validation runs both before and after the query. The JSON is returned only
                    // if the check also passes after the read.
                    ConfirmedLocalMutation.`captureOrderProjectionPendingRows$validate`(database, token)
                    val orderModel = models.query(this)
                    JSON.toJSONString(orderModel).also { ConfirmedLocalMutation.`captureOrderProjectionPendingRows$validate`(database, token) }
                }
            }
            5 -> {
                val events = first as BufferedChannel<*>
                val owner = second as Triple<*, *, *>
                val active = third as StandaloneCoroutine
                // The entry is removed only while it still points to this coroutine. A job
                // registered later under the same owner is kept.
                synchronized(H5AutomaticApprovalCoordinator.jobs) {
                    if (H5AutomaticApprovalCoordinator.jobs[owner]?.job === active) H5AutomaticApprovalCoordinator.jobs.remove(owner)
                }
                // The channel is closed whether or not the entry was removed, outside the lock.
                events.close(null)
            }
            6 -> {
                val request = first as MutationRecoveryWorker
                val active = second as MutationRecoveryWorker.Claim
                val key = third as MutationRecoveryWorker.Origin
                val claims = request.applicationInfo as LinkedHashMap<Any?, Any?>
                synchronized(claims) {
                    val registered = claims[key]
                    // Removal is by identity, so a newer claim under the same key survives.
                    if (registered === active) claims.remove(key)
                }
                active.wakeups.close(null)
            }
            7 -> {
                val token = first as ShopDataScopeToken
                val scope = second as JSONObject
                val cashierRequest = third as OrderPaymentSessionRequest
                val operation = p1 as PaymentCreationOperation
                // All fields must be present. JSON null in vipMemId or replacesPaymentId becomes
                // null, an unknown enum name makes valueOf throw IllegalArgumentException, and a
                // missing key makes getLong or getString throw JSONException.
                return PaymentCreationIntentCoordinator.requestFingerprint(
                    token.shopId,
                    scope.getLong("orderId"),
                    cashierRequest.frozenOrder.orderRevision,
                    cashierRequest.requestedAmount.toBigDecimal(),
                    scope.getLong("methodId"),
                    operation.payChannelId,
                    PaymentPaySourceEnum.valueOf(scope.getString("paySource")).value,
                    PaymentRequestSource.valueOf(scope.getString("source")).value,
                    if (scope.isNull("vipMemId")) null else scope.getLong("vipMemId"),
                    PaymentCreationPurpose.valueOf(scope.getString("purpose")).value,
                    if (scope.isNull("replacesPaymentId")) null else scope.getLong("replacesPaymentId"),
                )
            }
            8 -> {
                val removedSessionIds = first as Map<String, Long>
                val recoveredSessions = second as List<PosStaffLoginSession>
                val currentSession = third as PosStaffLoginSession?
                val current = p1 as StaffLoginRegistryMemorySnapshot
                val removedIds = current.removedSessionIds
                // Merge removal marks, keeping the latest one per session id.
                val mergedRemovedIds = (removedIds.keys + removedSessionIds.keys).associateWith { sessionId ->
                    maxOf(removedIds[sessionId] ?: 0L, removedSessionIds[sessionId] ?: 0L)
                }
                // Sessions are keyed by serial number, so a later recovered session replaces an
                // earlier one with the same sn. Removal marks are merged by taking the larger
                // timestamp, so a stored 100 and an incoming 250 give 250.
                val activeSessions = recoveredSessions.asSequence()
                    .filterNot(BusinessMessageManagerLambda8(mergedRemovedIds, 2) as (PosStaffLoginSession) -> Boolean)
                    .associateBy { it.sn }
                    .toMutableMap()
                // The current session is added last and overrides a recovered one for its sn, but
                // only if it is valid and not marked removed.
                if (currentSession != null && StaffLoginSessionRegistry.isRegistrySessionValid(currentSession) && currentSession.sessionId !in mergedRemovedIds) {
                    activeSessions[currentSession.sn] = currentSession
                }
                val updated = StaffLoginRegistryMemorySnapshot(
                    activeSessions.toMap(),
                    mergedRemovedIds,
                )
                // The second value is Unit because only the updated snapshot matters to the
                // caller.
                return Pair(updated, Unit)
            }
            9 -> {
                val at = first as String
                val command = second as DiningQueueCommand
                val token = third as ShopDataScopeToken
                return (p1 as Scope).run {
                    require(at.isNotBlank())
                    val encodedCommand = command.encode()
                    val confirmed = command.confirmedQueueClear
                    // Command results are stored under "receipt:<command id>", so a repeated
                    // command with the same id replays the stored result instead of running again.
                    // Example: id "r-7" maps to "receipt:r-7".
                    val key = "receipt:${command.id}"
                    val cached = value(key)
                    if (cached != null) {
                        val saved = JSON.parseObject(cached)
                        // A stored receipt is only replayed for the same source device and the
                        // same encoded command. Reusing an id from another device or with other
                        // content fails the require.
                        require(saved.getString("sourceSn") == at)
                        check(!saved.getBooleanValue("ticketPurged")) {
                            "排队记录已清空 token=$token requestId=${command.id}"
                        }
                        require(saved.getString("command") == encodedCommand.toString())
                        val cachedTicket = saved.getJSONObject("ticket")?.let { ticket(it) }
                        if (cachedTicket != null) {
                            // A replayed ticket must still exist in the shop. If the queue was
                            // cleared after the receipt was written, the replay fails instead of
                            // returning a ticket that is gone.
                            checkNotNull(dao.ticket(shopId, cachedTicket.id)) {
                                "排队记录已清空 token=$token requestId=${command.id}"
                            }
                        }
                        DiningQueueCommandResult(
                            ticket = cachedTicket,
                            estimatedMinutes = saved.getInteger("estimatedMinutes"),
                            announcementText = saved.getString("announcementText"),
                        )
                    } else {
                        // Only a command that runs to the end of this when has its receipt written
                        // below. The early returns in CALL_NEXT leave invoke directly, so no
                        // receipt is stored and a repeat of that id runs again.
                        val result = when (command.action) {
                            DiningQueueCommandAction.START,
                            DiningQueueCommandAction.CLOSE,
                            -> {
                                put("accepting", (command.action == DiningQueueCommandAction.START).toString())
                                DiningQueueCommandResult()
                            }
                            DiningQueueCommandAction.TAKE -> {
                                val config = requireNotNull(DiningQueueConfigManager.read(db, shopId))
                                val guests = command.guests
                                val phone = command.phone
                                val selfService = command.selfService
                                val rules = config.rules
                                require(rules.deptId == shopId && flag("accepting"))
                                val group = requireNotNull(config.groupForIssue(guests, selfService))
                                val prefix = group.prefix
                                val queueId = group.id
                                require(phone.length in 3..20 && phone.all { it in '0'..'9' })
                                val now = System.currentTimeMillis()
                                // A scheduled reset runs at most once per slot. It runs only when
                                // no slot is stored or the stored key sorts before the latest
                                // slot's key, and the slot key is stored right after.
                                Preconditions.resetSchedule(rules)?.let { schedule ->
                                    val slot = schedule.latestSlot(now)
                                    val lastSlot = value("reset_slot")
                                    if (lastSlot == null || lastSlot < slot.key) {
                                        clearAndReset(slot.at)
                                        scheduledResetApplied = true
                                        put("reset_slot", slot.key)
                                    }
                                }
                                val startText = rules.startNumber
                                val resetToZero = flag("reset_zero")
                                // Number width comes from the start number's text, or is 2 after a
                                // reset to zero. padStart only pads, so "001" gives width 3 and 7
                                // becomes "007", but 1000 stays "1000".
                                val digits = if (resetToZero) 2 else startText.length
                                val popup = dao as AppTooltipPopup
                                val roomDatabase: RoomDatabase = popup.mContext as CoreRoomDatabase_Impl
                                val numbersQuery = RoomSQLiteQuery.acquire(
                                    "SELECT number FROM dining_queue_ticket WHERE shopId = ? AND status = 'WAITING'",
                                    1,
                                )
                                numbersQuery.bindLong(1, shopId)
                                roomDatabase.assertNotSuspendingTransaction()
                                val numbersCursor = roomDatabase.query(numbersQuery, null)
                                val waitingNumbers = try {
                                    val numbers = ArrayList<String?>(numbersCursor.count)
                                    while (numbersCursor.moveToNext()) {
                                        numbers.add(if (numbersCursor.isNull(0)) null else numbersCursor.getString(0))
                                    }
                                    numbers
                                } finally {
                                    numbersCursor.close()
                                    numbersQuery.release()
                                }
                                // Waiting numbers are stored with their group prefix, so
                                // candidates are checked as prefix plus padded number.
                                val occupied = waitingNumbers.toHashSet()
                                val counterQuery = RoomSQLiteQuery.acquire(
                                    "SELECT * FROM dining_queue_counter WHERE shopId = ? AND queueId = ? LIMIT 1",
                                    2,
                                )
                                counterQuery.bindLong(1, shopId)
                                counterQuery.bindLong(2, queueId)
                                roomDatabase.assertNotSuspendingTransaction()
                                val counterCursor = roomDatabase.query(counterQuery, null)
                                val counter = try {
                                    val shopIdColumn = getColumnIndexOrThrow(counterCursor, "shopId")
                                    val queueIdColumn = getColumnIndexOrThrow(counterCursor, "queueId")
                                    val nextNumberColumn = getColumnIndexOrThrow(counterCursor, "nextNumber")
                                    if (counterCursor.moveToFirst()) {
                                        DiningQueueCounter(
                                            counterCursor.getLong(shopIdColumn),
                                            counterCursor.getLong(queueIdColumn),
                                            counterCursor.getLong(nextNumberColumn),
                                        )
                                    } else {
                                        null
                                    }
                                } finally {
                                    counterCursor.close()
                                    counterQuery.release()
                                }
                                // Without a stored counter, numbering starts at 0 after a reset to
                                // zero, otherwise at the configured start number.
                                var nextNumber = counter?.nextNumber
                                    ?: if (resetToZero) 0L else startText.toLong()
                                var number = nextNumber.toString().padStart(digits, '0')
                                var issued: DiningQueueCommandResult? = null
                                // Skip configured numbers and numbers that are already waiting.
                                while (issued == null) {
                                    val candidate = prefix + number
                                    // A number is passed over when its numeric value is in
                                    // skippedNumbers or its prefixed text is already waiting.
                                    // Example: prefix "A", next 4, 4 skipped, "A005" waiting: the
                                    // ticket is "A006" and the counter is saved as 7.
                                    if (nextNumber !in rules.skippedNumbers && candidate !in occupied) {
                                        val waiting = dao.groupWaiting(shopId, queueId)
                                        val insertAt = DiningQueueRepository.insertionIndex(this, waiting, 0)
                                        val standard = db.deskModelDao().getById(group.deskModelId, shopId)?.standard
                                        // Counts enabled empty desks whose configured capacity for
                                        // this group reaches the guest count. A desk with no
                                        // capacity counts as 0 and is left out.
                                        val available = db.deskInfoDao()
                                            .getEnabledByUseStatus(shopId, DeskStatusEnum.EMPTY.remoteValue)
                                            .count { desk ->
                                                (group.configuredDeskCapacity(desk.id, desk.modelId, standard) ?: 0) >= guests
                                            }
                                        val queued = DiningQueueRepository.placeInQueue(
                                            this,
                                            DiningQueueTicket(
                                                java.util.UUID.randomUUID().toString(),
                                                shopId,
                                                group.id,
                                                group.name,
                                                candidate,
                                                guests,
                                                phone,
                                                now,
                                                selfService,
                                                "WAITING",
                                                0L,
                                                0,
                                                null,
                                                null,
                                                null,
                                                null,
                                                insertAt,
                                                available,
                                            ),
                                            waiting,
                                            insertAt,
                                            true,
                                        )
                                        // The saved counter is one past the issued number, not one
                                        // past the first candidate tried.
                                        dao.saveCounter(
                                            DiningQueueCounter(
                                                shopId,
                                                group.id,
                                                nextNumber + 1L,
                                            ),
                                        )
                                        countersChanged = true
                                        // The estimate is the average wait times the queue
                                        // position. Example: 5 minutes with insertAt 3 gives 15.
                                        // It stays null when no average is configured.
                                        val waitMinutes = rules.averageWaitMinutes?.let { minutes -> minutes * insertAt }
                                        issued = DiningQueueCommandResult(ticket = queued, estimatedMinutes = waitMinutes)
                                    } else {
                                        nextNumber += 1L
                                        number = nextNumber.toString().padStart(digits, '0')
                                    }
                                }
                                requireNotNull(issued)
                            }
                            DiningQueueCommandAction.CALL_NEXT -> {
                                val ticket = ticket(command.ticketId)
                                val id = command.id
                                check(ticket.status == "WAITING")
                                val pendingTurns = DiningQueueRepository.recallWaitCounts(this, listOf(ticket))
                                val pendingTurn = pendingTurns[ticket.id] ?: 0
                                // A ticket still owed recall turns is not called. Only the
                                // remaining wait count is returned.
                                if (pendingTurn > 0) {
                                    return DiningQueueCommandResult(waitCount = pendingTurn)
                                }
                                val deskDatabase: RoomDatabase = (db.deskInfoDao() as DeskInfoDao_Impl).__db
                                val emptyDeskQuery = RoomSQLiteQuery.acquire(
                                    "SELECT EXISTS(SELECT 1 FROM desk_info WHERE deptId = ? AND id > 0 AND status = 1 AND useStatus = ?)",
                                    2,
                                )
                                emptyDeskQuery.bindLong(1, shopId)
                                emptyDeskQuery.bindString(2, DeskStatusEnum.EMPTY.remoteValue)
                                deskDatabase.assertNotSuspendingTransaction()
                                val emptyDeskCursor = deskDatabase.query(emptyDeskQuery, null)
                                // Calling requires at least one enabled (status = 1) empty desk
                                // with a positive id. Otherwise an empty result is returned and
                                // nothing is changed.
                                val accepting = try {
                                    emptyDeskCursor.moveToFirst() && emptyDeskCursor.getInt(0) != 0
                                } finally {
                                    emptyDeskCursor.close()
                                    emptyDeskQuery.release()
                                }
                                if (!accepting) {
                                    return DiningQueueCommandResult()
                                }
                                // A call only increments the call count. The ticket stays WAITING,
                                // so it can be called again or marked missed.
                                val called = ticket.copy(calls = ticket.calls + 1)
                                val number = called.number
                                update(called)
                                val calledAt = System.currentTimeMillis()
                                val config = DiningQueueConfigManager.read(db, shopId)
                                val rules = config?.rules
                                // Without a readable config the announcement is the bare ticket
                                // number. Otherwise {queueNumber} in the template is replaced with
                                // it.
                                val voice = if (config != null && rules != null) rules.announcementTemplate.replace("{queueNumber}", number) else number
                                DiningQueueRepository.recordTurn(this, ticket)
                                put("called_at:${called.id}", calledAt.toString())
                                put("last_call", com.alibaba.fastjson.JSONObject().apply {
                                    put("id", id)
                                    put("number", number)
                                    put("announcementText", voice)
                                    put("at", calledAt)
                                }.toJSONString())
                                DiningQueueCommandResult(ticket = called, announcementText = voice)
                            }
                            DiningQueueCommandAction.MISS -> {
                                val ticket = ticket(command.ticketId)
                                check(ticket.status == "WAITING")
                                // The turn is recorded from the ticket as it was while still
                                // WAITING, before it is stored as MISSED.
                                DiningQueueRepository.recordTurn(this, ticket)
                                update(ticket.copy(status = "MISSED", calledAt = System.currentTimeMillis()))
                                DiningQueueCommandResult()
                            }
                            DiningQueueCommandAction.MAKE_UP -> {
                                val config = requireNotNull(DiningQueueConfigManager.read(db, shopId))
                                val rules = config.rules
                                require(rules.deptId == shopId)
                                val ticket = ticket(command.ticketId)
                                val queueId = ticket.queueId
                                check(ticket.status == "MISSED")
                                val number = ticket.number
                                val popup = dao as AppTooltipPopup
                                val roomDatabase: RoomDatabase = popup.mContext as CoreRoomDatabase_Impl
                                val sameNumberQuery = RoomSQLiteQuery.acquire(
                                    "SELECT EXISTS(SELECT 1 FROM dining_queue_ticket WHERE shopId = ? AND status = 'WAITING' AND number = ?)",
                                    2,
                                )
                                sameNumberQuery.bindLong(1, shopId)
                                // With a null number, SQL "number = NULL" is never true, so EXISTS
                                // gives 0 and the same-number check passes.
                                if (number == null) {
                                    sameNumberQuery.bindNull(2)
                                } else {
                                    sameNumberQuery.bindString(2, number)
                                }
                                roomDatabase.assertNotSuspendingTransaction()
                                val sameNumberCursor = roomDatabase.query(sameNumberQuery, null)
                                val sameNumberWaiting = try {
                                    sameNumberCursor.moveToFirst() && sameNumberCursor.getInt(0) != 0
                                } finally {
                                    sameNumberCursor.close()
                                    sameNumberQuery.release()
                                }
                                // A missed ticket cannot come back while another waiting ticket
                                // has the same number.
                                check(!sameNumberWaiting) { "同号正在等位 shopId=$shopId ticket=$ticket" }
                                val deferCount = requireNotNull(rules.deferCount).toInt()
                                val currentGroupWaitingTickets = dao.groupWaiting(shopId, queueId)
                                val manualSortRank = DiningQueueRepository.insertionIndex(this, currentGroupWaitingTickets, deferCount)
                                val invokedCount = value("turns:$queueId")?.toLong() ?: 0L
                                val currentTurnCount = value("shop_turns")?.toLong() ?: 0L
                                // The recall turn is this queue's turn count plus the shop's turn
                                // count plus deferCount. Example: 4 + 10 + 2 = 16. Math.addExact
                                // throws ArithmeticException instead of wrapping on overflow.
                                val recallAfterTurn = Math.addExact(Math.addExact(invokedCount, currentTurnCount), deferCount.toLong())
                                put("recall_after_turn:${command.ticketId}", recallAfterTurn.toString())
                                put("called_at:${command.ticketId}", "0")
                                put("turn_recorded:${command.ticketId}", "false")
                                val restored = ticket.copy(status = "WAITING", calledAt = null)
                                DiningQueueRepository.placeInQueue(this, restored, currentGroupWaitingTickets, manualSortRank, false)
                                DiningQueueCommandResult()
                            }
                            DiningQueueCommandAction.CLEAR_WAITING -> {
                                // Without confirmation, clearing is allowed only when nothing is
                                // waiting. Otherwise check throws IllegalStateException.
                                if (!confirmed) {
                                    val popup = dao as AppTooltipPopup
                                    val countQuery = RoomSQLiteQuery.acquire(
                                        "SELECT COUNT(*) FROM dining_queue_ticket WHERE shopId = ? AND status = 'WAITING'",
                                        1,
                                    )
                                    countQuery.bindLong(1, shopId)
                                    val roomDatabase: RoomDatabase = popup.mContext as CoreRoomDatabase_Impl
                                    roomDatabase.assertNotSuspendingTransaction()
                                    val countCursor = roomDatabase.query(countQuery, null)
                                    val waitingCount = try {
                                        if (countCursor.moveToFirst()) countCursor.getInt(0) else 0
                                    } finally {
                                        countCursor.close()
                                        countQuery.release()
                                    }
                                    check(waitingCount == 0)
                                }
                                val now = System.currentTimeMillis()
                                clearAndReset(confirmedQueueClear = confirmed)
                                val config = DiningQueueConfigManager.read(db, shopId)
                                val rules = config?.rules
                                // Storing the latest reset slot after a manual clear keeps the
                                // scheduled reset in TAKE from clearing the queue again for the
                                // same slot.
                                val slot = rules?.let { Preconditions.resetSchedule(it) }?.latestSlot(now)?.key
                                if (slot != null) {
                                    val lastSlot = value("reset_slot")
                                    if (lastSlot == null || lastSlot < slot) put("reset_slot", slot)
                                }
                                DiningQueueCommandResult()
                            }
                        }
                        // The receipt stores the source device and encoded command so a replay can
                        // be checked against them.
                        put(key, JSON.toJSONString(mapOf(
                            "sourceSn" to at,
                            "command" to encodedCommand.toString(),
                            "ticket" to result.ticket,
                            "estimatedMinutes" to result.estimatedMinutes,
                            "announcementText" to result.announcementText,
                        )))
                        result
                    }
                }
            }
            10 -> {
                val isMainPage = first as BasePosActivityLambda3
                val isCheckoutPage = second as BasePosActivityLambda3
                val sessionContext = third as BasePosActivityLambda5
                val activity = p1 as String
                val token = ShopDataScope.captureTokenOrNull()
                val mainPage = isMainPage.invoke(activity) as Boolean
                // The checkout page and the main page are both protected pages.
                val protectedPage = isCheckoutPage.invoke(activity) as Boolean || mainPage
                // On protected pages the stored login counts only if it was established in this
                // process.
                val staffSession = PosStaffSession.peekCurrentLoginSession()
                    .takeIf { sessionContext.invoke() as Boolean && (!protectedPage || PosStaffSession.isLoginEstablishedInCurrentProcess()) }
                // No context is returned without a shop token. A protected page gets a context
                // even without staff, and then both ids are null.
                return if (token != null && (staffSession != null || protectedPage)) {
                    CoreAuthorizationContext(
                        token,
                        staffSession?.sessionId,
                        staffSession?.staffId,
                    )
                } else null
            }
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
            12 -> {
                val context = first as android.app.Activity
                val parent = second as androidx.compose.runtime.ComposerImpl.CompositionContextImpl
                val showDialog = third as MutableState<Boolean>
                return (p1 as DisposableEffectScope).run {
                    val dialog = ComponentDialog(
                        context,
                        android.R.style.Theme_DeviceDefault_NoActionBar,
                    )
                    // The dialog cannot be dismissed with back or an outside touch.
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                    val composeView = ComposeView(context).apply {
                        // The view composes under the caller's composition context, so its content
                        // is composed as part of that composition.
                        setParentCompositionContext(parent)
                        setViewCompositionStrategy(AndroidFontResourceLoader.`INSTANCE$1`)
                        setContent(ComposableLambdaImpl(-2016055102, true, CoreMasterConnectionWindowLambda2(showDialog, 0)))
                    }
                    dialog.setContentView(composeView)
                    dialog.window?.let { window ->
                        window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.rgb(25, 25, 28)))
                        WindowCompat.setDecorFitsSystemWindows(window, true)
                    }
                    dialog.show()
                    // Full-screen layout and hidden system bars are applied after show().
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
            13 -> {
                val request = first as DeviceControlRequestContext
                val action = second as String
                val requestPayload = third as org.json.JSONObject
                val file = p1 as CorePublicFileCache.Resource
                val sha256 = file.sha256
                val source = file.file
                // Staleness is checked before any file access.
                request.requireCurrent()
                return if (action == "RESOURCE_META") {
                    org.json.JSONObject()
                        .put("length", source.length())
                        .put("sha256", sha256)
                } else {
                    // Any action other than META or CHUNK throws IllegalStateException.
                    check(action == "RESOURCE_CHUNK") { "UNKNOWN_RESOURCE_ACTION" }
                    val offset = requestPayload.getLong("offset")
                    val size = requestPayload.getInt("size")
                    // A chunk is served only for the same content hash, an offset inside the file
                    // and a size from 1 to 131072 bytes. Chunks are refused once the file's hash
                    // differs from the requested one.
                    check(requestPayload.getString("sha256") == sha256 && offset in 0 until source.length() && size in 1..131072)
                    // The last chunk is cut to what remains. Example: length 300000, offset
                    // 262144, size 131072 gives 37856 bytes.
                    val data = ByteArray(minOf(size.toLong(), source.length() - offset).toInt())
                    // readFully throws EOFException if the file became shorter after its length
                    // was read.
                    java.io.RandomAccessFile(source, "r").use { file ->
                        file.seek(offset)
                        file.readFully(data)
                    }
                    // NO_WRAP keeps the Base64 body on one line.
                    org.json.JSONObject()
                        .put("offset", offset)
                        .put("body", android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP))
                }
            }
            14 -> {
                val application = first as Context
                val stallDisplayNameFormat = second as List<*>
                val originalTime = third as MasterDataRefreshOrigin
                return (p1 as String).run {
                    // A false result means the work was not accepted. It is turned into an
                    // IllegalStateException carrying the request id.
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
                val dispatcher = first as Dispatcher
                val builder = second as MultipartBody.Builder
                val token = third as ShopDataScopeToken
                // Under the lock, the stored value is cleared and started only if it is still this
                // builder. A value stored later is left alone.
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

    private fun invokeListLauncherOffset(page: Any?): Any? {
        val targetOffset = first as State<*>
        val offsetState = second as ParcelableSnapshotMutableFloatState
        val dragging = third as MutableState<Boolean>
        offsetState.floatValue = (targetOffset.value as Number).toFloat()
        dragging.value = true
        return Unit
    }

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

    private fun invokeTakePanelKey(value: Any?): Any? {
        val state = first as DiningQueueInput
        val onChange = second as Function1<DiningQueueInput, Unit>
        val editingPhone = third as MutableState<Boolean>
        val key = value as String
        val source = if (editingPhone.value) state.phone else state.guests
        // Phone input takes up to 20 characters and guest input up to 3. Extra keys are dropped,
        // so guests "123" plus "4" stays "123".
        val max = if (editingPhone.value) 20 else 3
        // "clear" empties the field and "erase" drops the last character, which leaves an empty
        // field unchanged.
        val next = when (key) {
            "clear" -> ""
            "erase" -> source.dropLast(1)
            else -> (source + key).take(max)
        }
        onChange(if (editingPhone.value) state.copy(phone = next) else state.copy(guests = next))
        return Unit
    }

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

    private fun invokeCardStyleSelected(style: Any?): Any? {
        val coroutineScope = first as CoroutineScope
        val loading = second as MutableState<Boolean>
        val context = third as Context
        val selected = style as AppMenuCardStyle
        // loading is set before launch, so a second selection during a load is ignored.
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

    private fun invokePrinterConfigRules(rules: Any?): Any? {
        val onUiStateChange = first as Function1<PrinterConfigDialogUiState, Unit>
        val currentUiState = second as PrinterConfigDialogUiState
        // The third capture is only type-checked and is not used.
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

    private fun invokeLocationAddress(location: Any?): Any? {
        val connectedAddress = first as Ref.ObjectRef<String?>
        val manager = second as MasterSlaveSyncManager
        val peer = third as SyncPeer
        val address = (location as SyncDeviceLocation).address
        // The address is recorded before the route is marked connected.
        connectedAddress.element = address
        manager.peerConnectionRoutes.connected(peer, address)
        return Unit
    }

    private fun invokePeerProfileMatch(peer: Any?): Any? {
        val request = first as SyncAutoInitRequest
        val targetProfile = second as SyncDeviceProfile
        val preferredPeers = third as ConcurrentHashMap<String, SyncPeer>
        val syncPeer = peer as SyncPeer
        val profile = syncPeer.profile
        // The device's own sn is excluded. Peers are keyed by sn, so a later match replaces an
        // earlier one.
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
            // If the router is inactive or its selector is closed, the result is dropped, and
            // closed stays true so no later result is delivered.
            if (isActive.invoke() as Boolean && selector.isOpen) {
                owner.completions.add(Completion(pending, frameResult))
                // wakeup lets a blocked select return and drain the queued completion.
                selector.wakeup()
            }
        }
        return Unit
    }
}
