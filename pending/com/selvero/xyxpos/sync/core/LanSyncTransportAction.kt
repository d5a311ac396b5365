/*
 * Runs one of several deferred units of work behind a single zero-argument function object. The
 * integer kind picks the branch and fixes how the five captured slots are cast. The secondary
 * constructors put their named arguments into those slots in a fixed order and set kinds 4, 5, 6,
 * 7, 10, 11 and 13; the other kinds come through the primary constructor or the one that takes
 * kind explicitly. The branches cover LAN frame handling, handover and shift receipts, kitchen
 * state saves, order flow config, payment receipts, permission snapshots, outbox retargeting,
 * token confirmation and dining queue changes. A kind with no branch of its own, including 13,
 * falls to the order-publish failure log.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.sync.pickup.ticket
import android.database.SQLException
import androidx.compose.ui.unit.DpKt
import androidx.room.RoomDatabase
import androidx.room.util.CursorUtil
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl
import com.selvero.xyxpos.core.data.generated.dao.`GoodsUnitDao_Impl$2`
import com.selvero.xyxpos.core.data.handover.HandoverRecordEntity
import com.selvero.xyxpos.core.data.handover.HandoverRecoveryRecord
import com.selvero.xyxpos.core.data.order.KdsStateSnapshot
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderFlowConfigEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.permission.PosPermissionSnapshot
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao_Impl
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.data.sync.ValidatedSyncOutboxDeliveryState
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import com.selvero.xyxpos.core.diningqueue.DiningQueueCounter
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreDeviceActivationReceipt
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.util.OrderUtilAction
import com.selvero.xyxpos.ordersystem.PosApplicationAction
import com.selvero.xyxpos.ordersystem.activation.ActivationResponse
import com.selvero.xyxpos.ordersystem.device.DeviceRemoteRepository
import com.selvero.xyxpos.ordersystem.device.DeviceTopologyUploadOrigin
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSync
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSyncAction
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSyncTask
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import io.reactivex.plugins.RxJavaPlugins
import java.io.Serializable
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import okhttp3.MultipartBody
import org.json.JSONObject as OrgJSONObject

/**
 * Deferred task shared by several call sites; [kind] selects the work and decides
 * how the captured values are interpreted.
 */
class LanSyncTransportAction(
    @JvmField val capturedFirst: Any?,
    @JvmField val capturedSecond: Any?,
    @JvmField val capturedLong: Long,
    @JvmField val capturedThird: Any?,
    @JvmField val capturedFourth: Any?,
    @JvmField val kind: Int,
) : () -> Any? {

    /**
     * Sets kind 5, which only logs. The token goes to the first slot, the two refs to the second
     * and third, and the SQLException to the fourth, so the branch can report whether each ref
     * held a value when the commit failed.
     */
    constructor(
        paymentId: Long,
        token: ShopDataScopeToken,
        contextRef: Ref.ObjectRef<*>,
        receiptRef: Ref.ObjectRef<*>,
        error: SQLException,
    ) : this(token, contextRef, paymentId, receiptRef, error, 5)

    /**
     * Sets kind 4. The original config goes to the second slot and may be null; the requested
     * config goes to the third and the token to the fourth.
     */
    constructor(
        database: CoreRoomDatabase,
        orderId: Long,
        original: OrderFlowConfigEntity?,
        requested: OrderFlowConfigEntity,
        token: ShopDataScopeToken,
    ) : this(database, original, orderId, requested, token, 4)

    /**
     * Passes kind through unchanged but swaps payload and value, so the Long always lands in the
     * long slot and the payload in the third slot.
     */
    constructor(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        payload: Any?,
        value: Long,
        extra: Serializable,
        kind: Int,
    ) : this(database, token, value, payload, extra, kind)

    /**
     * Sets kind 6. The receipt key goes to the second slot, the remote result to the third, the
     * channel snapshot to the fourth, and the payment id to the long slot used for the identity
     * check.
     */
    constructor(
        database: CoreRoomDatabase,
        receiptKey: String,
        result: RemotePaymentResult,
        channelSnapshot: OrderPaymentChannelSnapshot,
        paymentId: Long,
    ) : this(database, receiptKey, paymentId, result, channelSnapshot, 6)

    /**
     * Sets kind 7. The request key goes to the second slot, the eligibility check to the third and
     * the snapshot mutation to the fourth, matching the casts in that branch.
     */
    constructor(
        token: ShopDataScopeToken,
        mutation: Function1<PosPermissionSnapshot, *>,
        eligible: Function0<*>,
        requestVersion: Long,
        requestKey: String,
    ) : this(token, requestKey, requestVersion, eligible, mutation, 7)

    /**
     * Sets kind 11. The receipt goes to the first slot and the refresh token to the second, which
     * is the reverse of the argument order.
     */
    constructor(
        refreshToken: String,
        receipt: CoreDeviceActivationReceipt,
        issuedAt: Long,
        context: CoroutineContext,
        origin: DeviceTopologyUploadOrigin,
    ) : this(receipt, refreshToken, issuedAt, context, origin, 11)

    /**
     * Sets kind 13. Content goes to the first slot, phase to the second and task id to the third.
     * Kind 13 has no branch of its own and is handled by the final else.
     */
    constructor(
        phase: String,
        taskId: String,
        orderId: Long,
        content: String,
        error: Exception,
    ) : this(content, phase, orderId, taskId, error, 13)

    /**
     * Sets kind 10. The refresh token goes to the first slot, device SN to the second and base URL
     * to the third; the branch compares the last two with current values before confirming the
     * token.
     */
    constructor(
        deviceSn: String,
        baseUrl: String,
        refreshToken: String,
        response: ActivationResponse,
        issuedAt: Long,
    ) : this(refreshToken, deviceSn, issuedAt, baseUrl, response, 10)

    /**
     * Most kinds return Unit. Kind 1 returns the updated handover record, kind 8 returns the shift
     * snapshot, and kinds 10 and 11 return whatever confirmOAuthAccessToken returns. A slot whose
     * value does not match the kind's cast throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        return when (kind) {
            // Handles one LAN TCP frame and always hands a result to the callback. On success it
            // gets the frame result; if handling throws an Exception, the error is logged with
            // source and body and the callback gets the preset failure result.
            0 -> {
                val transport = capturedFirst as LanSyncTransport
                val body = capturedSecond as String
                val frameSequence = capturedLong
                val source = capturedThird as String
                val onCompleted = capturedFourth as Function1<LanTcpFrameResult, *>
                // Created before the try so both failure paths report the same object.
                val failedResult = LanTcpFrameResult(1)
                val frameResult = try {
                    try {
                        transport.handleTcpFrame(frameSequence, body, source)
                    } catch (e: Exception) {
                        CoreLogger.e("LanSyncTransport", "LAN TCP \u5e27\u5904\u7406\u5931\u8d25 source=" + source + " body=" + body, e)
                        failedResult
                    }
                } catch (th: Throwable) {
                    // A Throwable that is not an Exception, or one thrown while logging, still
                    // reaches the callback before it propagates. The callback is therefore invoked
                    // once on every path.
                    onCompleted.invoke(failedResult)
                    throw th
                }
                onCompleted.invoke(frameResult)
                Unit
            }
            // Confirms a handover report. The stored recovery record must match the incoming one,
            // and the handover row must match the stored record. The row is then updated with the
            // merged remote id, the record is saved as reported, and the pending key-value markers
            // are switched.
            1 -> {
                val dao = capturedFirst as CoreKeyValueDao
                val handoverRecoveryRecord = capturedSecond as HandoverRecoveryRecord
                val remoteHandoverId = capturedLong
                val db = capturedThird as CoreRoomDatabase
                val token = capturedFourth as ShopDataScopeToken
                val shopId = handoverRecoveryRecord.shopId
                val shiftId = handoverRecoveryRecord.shiftId
                // Throws IllegalArgumentException when no record is stored for this shop and
                // shift, before anything is written.
                val storedRecord = requireNotNull(CursorUtil.`load$module_core_release`(dao, shopId, shiftId))
                // Both records are copied with the same boolean and remote id values before
                // comparing, so differences in only those two fields are tolerated. Any other
                // difference throws HANDOVER_REQUEST_IDENTITY_CONFLICT.
                require(
                    HandoverRecoveryRecord.`copy$default`(storedRecord, false, null) ==
                        HandoverRecoveryRecord.`copy$default`(handoverRecoveryRecord, false, null)
                ) { "HANDOVER_REQUEST_IDENTITY_CONFLICT" }
                // The reported copy sets the flag to true and combines the stored remote id with
                // the one returned for this request.
                val reportedRecord = HandoverRecoveryRecord.`copy$default`(
                    storedRecord,
                    true,
                    DpKt.mergeRemoteHandoverId(storedRecord.remoteHandoverId, remoteHandoverId),
                )
                // The handover row must exist for the stored handover id in the token's shop. Its
                // employee, begin and end time must equal the stored staff id and time texts, or
                // require throws before the update.
                val includingDeleted = requireNotNull(
                    (db.handoverRecordDao() as MultipartBody.Builder)
                        .getIncludingDeleted_2(storedRecord.handoverId, token.shopId)
                )
                require(
                    includingDeleted.empId == storedRecord.staffId &&
                        includingDeleted.beginTime == storedRecord.beginTimeText &&
                        includingDeleted.endTime == storedRecord.endTimeText
                )
                val handoverRecordDao = db.handoverRecordDao() as MultipartBody.Builder
                val linkedEntity = HandoverRecordEntity.`copy$default`(
                    includingDeleted,
                    DpKt.mergeRemoteHandoverId(includingDeleted.remoteHandoverId, remoteHandoverId),
                )
                // The row update runs in its own transaction on the DAO's database. endTransaction
                // in finally rolls back unless setTransactionSuccessful was reached.
                val roomDatabase: RoomDatabase = handoverRecordDao.boundary as CoreRoomDatabase_Impl
                roomDatabase.assertNotSuspendingTransaction()
                roomDatabase.beginTransaction()
                try {
                    (handoverRecordDao.parts as `GoodsUnitDao_Impl$2`).handle(linkedEntity)
                    roomDatabase.setTransactionSuccessful()
                } finally {
                    roomDatabase.endTransaction()
                }
                // These key-value writes run after the row transaction has committed. If the row
                // update throws, the stored record stays unreported and the pending markers are
                // unchanged.
                dao.insertOrReplace(CoreKeyValueEntity(CursorUtil.storageKey(shopId, shiftId), CursorUtil.encode(reportedRecord)))
                // Keys follow prefix:v1:shopId:shiftId. For shop 7 and shift s1 the report-pending
                // key master_handover_report_pending:v1:7:s1 is deleted with s1 as its value, and
                // master_handover_pending:v1:7:s1 is written holding s1.
                dao.deleteByKeyAndValue("master_handover_report_pending:v1:" + shopId + ":" + shiftId, shiftId)
                dao.insertOrReplace(CoreKeyValueEntity("master_handover_pending:v1:" + shopId + ":" + shiftId, shiftId))
                reportedRecord
            }
            // Rebinds kitchen display states for one order, then saves the bundle's snapshots in
            // the caller's transaction. The shared flag becomes true if at least one snapshot is
            // saved. It is never reset to false.
            2 -> {
                val localTableOrderRepository = capturedFirst as LocalTableOrderRepository
                val token2 = capturedSecond as ShopDataScopeToken
                val orderId = capturedLong
                val booleanRef = capturedThird as Ref.BooleanRef
                val bundle = capturedFourth as OrderSyncBundle
                KdsStateStore.rebindForOrdersInTransaction(localTableOrderRepository.database, token2, listOf(orderId))
                val database = localTableOrderRepository.database
                val kdsStates = bundle.kdsStates
                val shopId2 = token2.shopId
                // The scope token is checked before and after the loop. A scope change during the
                // saves therefore throws instead of setting the flag.
                ShopDataScope.requireUnchanged(token2)
                // Throws IllegalStateException unless a transaction is already open, so the
                // snapshots commit or roll back together with the order rows.
                check(database.inTransaction()) {
                    "\u53a8\u623f\u5feb\u7167\u5fc5\u987b\u4e0e\u539f\u8ba2\u5355\u5904\u4e8e\u540c\u4e00\u4e8b\u52a1"
                }
                val list3 = ArrayList<KdsStateSnapshot>()
                for (kdsStateSnapshot in kdsStates) {
                    val savedSnapshot: KdsStateSnapshot? = try {
                        val stateOrderId = kdsStateSnapshot.orderId
                        val rootItemId = kdsStateSnapshot.rootItemId
                        // A snapshot for another order or shop, or one failing requireValid,
                        // throws here and is logged and skipped by the Exception catch. For
                        // example, with three snapshots where one names another order, one has a
                        // missing item and one is valid, one is saved and the flag becomes true.
                        require(stateOrderId == orderId && kdsStateSnapshot.shopId == shopId2)
                        kdsStateSnapshot.requireValid()
                        // The root item id is looked up in the package-item DAO or the goods-item
                        // DAO depending on packageItem. Only the existence of that row gates the
                        // save.
                        val owningOrderId = if (kdsStateSnapshot.packageItem) {
                            database.orderPackageItemDao().getById(rootItemId, shopId2)?.orderId
                        } else {
                            database.orderGoodsItemDao().getById(rootItemId, shopId2)?.orderId
                        }
                        // States whose item is no longer stored are skipped without logging.
                        if (owningOrderId == null) null else KdsStateStore.saveInTransaction(database, kdsStateSnapshot, token2)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown before the general catch, so it is not logged
                        // as a kitchen failure and swallowed.
                        throw e
                    } catch (e: Exception) {
                        KdsStateStore.logKitchenFailure(token2, kdsStateSnapshot, e)
                        null
                    }
                    if (savedSnapshot != null) {
                        list3.add(savedSnapshot)
                    }
                }
                ShopDataScope.requireUnchanged(token2)
                booleanRef.element = !list3.isEmpty() || booleanRef.element
                Unit
            }
            // Hands key, value, DAO and ref to OrderUtilAction and runs it via runInTransaction on
            // the captured database. It commits if the action returns and rolls back if it throws.
            3 -> {
                val coreRoomDatabase = capturedFirst as CoreRoomDatabase
                val key = capturedSecond as String
                val value = capturedLong
                val dao2 = capturedThird as CoreKeyValueDao
                val objectRef = capturedFourth as Ref.ObjectRef<*>
                coreRoomDatabase.runInTransaction(OrderUtilAction(key, value, dao2, objectRef))
                Unit
            }
            // Writes the requested flow config only when the stored row still equals the original
            // or already equals the request. With original A and request B, stored A or B leads to
            // inserting B, while stored C is logged as a warning and kept. A null original with no
            // stored row also inserts.
            4 -> {
                val coreRoomDatabase2 = capturedFirst as CoreRoomDatabase
                val orderId = capturedLong
                val orderFlowConfigEntity = capturedSecond as OrderFlowConfigEntity?
                val orderFlowConfigEntity2 = capturedThird as OrderFlowConfigEntity
                val token3 = capturedFourth as ShopDataScopeToken
                val byId = coreRoomDatabase2.orderFlowConfigDao().getById(orderId)
                if (byId != orderFlowConfigEntity && byId != orderFlowConfigEntity2) {
                    CoreLogger.w(
                        "OrderReport",
                        "\u4e0a\u62a5\u671f\u95f4\u6d41\u7a0b\u914d\u7f6e\u5df2\u66f4\u65b0\uff0c\u4fdd\u7559\u5f53\u524d\u914d\u7f6e orderId=" +
                            orderId + " shopToken=" + token3 + " original=" + orderFlowConfigEntity +
                            " request=" + orderFlowConfigEntity2 + " current=" + byId
                    )
                } else {
                    (coreRoomDatabase2.orderFlowConfigDao() as MultipartBody.Builder).insert(orderFlowConfigEntity2)
                }
                Unit
            }
            // Only logs a failed commit. The two flags show whether each ref held a value, and the
            // context's value is printed only when it is a CoreKeyValueEntity. The message goes
            // once to the network log with the stack trace text and once to the error log with the
            // exception.
            5 -> {
                val paymentId = capturedLong
                val token4 = capturedFirst as ShopDataScopeToken
                val contextRef = capturedSecond as Ref.ObjectRef<*>
                val receiptRef = capturedThird as Ref.ObjectRef<*>
                val sqlException = capturedFourth as SQLException
                val context = contextRef.element
                val contextRead = context != null
                val receipt = receiptRef.element
                val receiptRead = receipt != null
                val contextValue = (context as CoreKeyValueEntity?)?.value
                val message = "\u5145\u503c\u6d41\u6c34\u63d0\u4ea4\u5931\u8d25 paymentId=" + paymentId + " token=" +
                    token4 + " contextRead=" + contextRead + " receiptRead=" + receiptRead + " context=" +
                    contextValue + " receipt=" + receipt
                CoreLogger.network("mMember", 4, message + "\n" + sqlException.stackTraceToString(), null)
                CoreLogger.e("mMember", message, sqlException)
                Unit
            }
            // Stores a payment receipt as JSON under the receipt key. When a receipt already
            // exists, its identity must match this payment before it is overwritten, and a
            // previously recorded verification status is carried over.
            6 -> {
                val db2 = capturedFirst as CoreRoomDatabase
                val receiptKey = capturedSecond as String
                val result = capturedThird as RemotePaymentResult
                val channelSnapshot = capturedFourth as OrderPaymentChannelSnapshot
                val paymentId = capturedLong
                val value = db2.coreKeyValueDao().getByKey(receiptKey)?.value
                val jSONObject = if (value != null) OrgJSONObject(value) else null
                // org.json drops a key when put is given null, so a null channel field is simply
                // absent from the new receipt.
                val jSONObjectPut = OrgJSONObject()
                    .put("payment", PayStatus.encodeResult(result))
                    .put("channelCode", channelSnapshot.transactionChannelCode)
                    .put("methodId", channelSnapshot.paymentMethodId)
                    .put("channelId", channelSnapshot.channelId)
                    .put("typeCode", channelSnapshot.channelTypeCode)
                    .put("type", channelSnapshot.channelType)
                    .put("label", channelSnapshot.label)
                    .put("scan", channelSnapshot.scanPayment)
                    .put("accounting", channelSnapshot.isAccountingPayment)
                if (jSONObject != null) {
                    // getJSONObject throws JSONException if the stored receipt has no payment
                    // object, so a malformed row stops the write.
                    val paymentJson = jSONObject.getJSONObject("payment")
                    val result2 = PayStatus.decodeResult(paymentJson)
                    val storedId = result2.id
                    // A match needs a non-null stored id equal to paymentId, the same order, shop
                    // and transaction ids, and equal string forms of seven channel fields. label
                    // is not compared and may change. An absent key on both sides compares as
                    // equal because both opt calls give null.
                    val sameIdentity = storedId != null && storedId == paymentId &&
                        result2.orderId == result.orderId &&
                        result2.shopId == result.shopId &&
                        result2.transactionId == result.transactionId &&
                        listOf("methodId", "channelCode", "channelId", "typeCode", "type", "scan", "accounting").all { key ->
                            jSONObject.opt(key)?.toString() == jSONObjectPut.opt(key)?.toString()
                        }
                    require(sameIdentity) { "PAYMENT_RECEIPT_IDENTITY_CONFLICT" }
                    // A blank stored verifiedStatus counts as none. If the stored result's
                    // payStatus is PAID, the line below overrides any carried value with PAID.
                    val strOptString = jSONObject.optString("verifiedStatus").takeIf { !it.isBlank() }
                    if (strOptString != null) {
                        jSONObjectPut.put("verifiedStatus", strOptString)
                    }
                    if (result2.payStatus == PayStatus.PAID) {
                        jSONObjectPut.put("verifiedStatus", "PAID")
                    }
                }
                db2.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity(receiptKey, jSONObjectPut.toString()))
                Unit
            }
            // Publishes a permission snapshot only if this refresh request is still current. The
            // check and the publish both happen under the repository lock, so another holder of
            // that lock cannot publish between them.
            7 -> {
                val shopDataScopeTokenCapturedToken = capturedFirst as ShopDataScopeToken
                val mutation = capturedFourth as Function1<PosPermissionSnapshot, *>
                val eligible = capturedThird as Function0<*>
                val requestVersion = capturedLong
                val requestKey = capturedSecond as String
                synchronized(PosRolePermissionRepository.lock) {
                    if (PosRolePermissionRepository.`refreshRoles$isCurrent`(eligible, requestVersion, requestKey, shopDataScopeTokenCapturedToken)) {
                        val latest = PosRolePermissionRepository.mutableSnapshot.value as PosPermissionSnapshot
                        // The latest snapshot is used as the base only when it belongs to the same
                        // token. Otherwise the mutation starts from an empty snapshot for this
                        // token, so state from another shop is not carried over.
                        val current = if (latest.token == shopDataScopeTokenCapturedToken) latest else null
                        val base = current ?: PosPermissionSnapshot(shopDataScopeTokenCapturedToken)
                        PosRolePermissionRepository.publish(mutation.invoke(base) as PosPermissionSnapshot)
                    }
                }
                Unit
            }
            // Attaches the backend handover id to the matching stored shift record. The record is
            // found by shift id and staff id, and its open request must match the response on
            // source shift, employee and begin time.
            8 -> {
                val coreRoomDatabase3 = capturedFirst as CoreRoomDatabase
                val shopDataScopeTokenCapturedToken2 = capturedSecond as ShopDataScopeToken
                val responseSession = capturedThird as PosShiftSessionSnapshot
                val backendHandoverId = capturedLong
                val mutated = capturedFourth as Ref.BooleanRef
                val dao3 = coreRoomDatabase3.coreKeyValueDao()
                val listMutableList = PosShiftSession.loadShiftRecords(dao3, shopDataScopeTokenCapturedToken2.shopId).toMutableList()
                val index = listMutableList.indexOfFirst {
                    it.shiftId == responseSession.shiftId && it.staffId == responseSession.staffId
                }
                require(index >= 0) { "\u5f00\u73ed\u56de\u6267\u7f3a\u5c11\u539f\u73ed\u6b21" }
                var posShiftSessionSnapshot = listMutableList[index]
                val backendOpenRequest = posShiftSessionSnapshot.backendOpenRequest
                val backendOpenHandoverId = posShiftSessionSnapshot.backendOpenHandoverId
                requireNotNull(backendOpenRequest)
                val responseRequest = requireNotNull(responseSession.backendOpenRequest)
                require(
                    backendOpenRequest.sourceShiftId == responseRequest.sourceShiftId &&
                        backendOpenRequest.empId == responseRequest.empId &&
                        backendOpenRequest.beginTime == responseRequest.beginTime
                ) { "\u5f00\u73ed\u56de\u6267\u8eab\u4efd\u5df2\u53d8\u5316" }
                // A stored id that differs from the backend id throws. After this check the write
                // below runs only when the stored id was null. For example, stored null and
                // backend 42 save 42 and set the flag; stored 42 returns unchanged; stored 41
                // throws.
                require(backendOpenHandoverId == null || backendOpenHandoverId == backendHandoverId) {
                    "\u5f00\u73ed\u56de\u6267\u4e3b\u952e\u51b2\u7a81"
                }
                if (backendOpenHandoverId == null || backendOpenHandoverId != backendHandoverId) {
                    posShiftSessionSnapshot = PosShiftSessionSnapshot.`copy$default`(
                        posShiftSessionSnapshot, 0L, null, null, null, null, backendHandoverId, 4095
                    )
                    listMutableList[index] = posShiftSessionSnapshot
                    PosShiftSession.saveShiftRecords(dao3, listMutableList, shopDataScopeTokenCapturedToken2.shopId)
                    mutated.element = true
                }
                posShiftSessionSnapshot
            }
            // Narrows an outbox event's targets to a single device SN. It does nothing when the
            // event is missing, belongs to another shop, or is already acknowledged by a peer.
            9 -> {
                val coreRoomDatabase4 = capturedFirst as CoreRoomDatabase
                val eventId = capturedSecond as String
                val shopId = capturedLong
                val sn = capturedThird as String
                val mutated2 = capturedFourth as Ref.BooleanRef
                val syncLedgerDao = coreRoomDatabase4.syncLedgerDao() as SyncLedgerDao_Impl
                val outboxEntity = syncLedgerDao.getOutbox(eventId)
                if (outboxEntity != null && outboxEntity.shopId == shopId && !outboxEntity.peerAcknowledged) {
                    // If validation throws, the event is quarantined and invoke returns Unit at
                    // once, leaving targets and the flag unchanged.
                    val validatedSyncOutboxDeliveryState: ValidatedSyncOutboxDeliveryState = try {
                        RxJavaPlugins.validate(outboxEntity)
                    } catch (th: Throwable) {
                        SyncEventLedger.quarantineOutboxIntegrityFailure(syncLedgerDao, outboxEntity, th, System.currentTimeMillis())
                        return Unit
                    }
                    // Events in NEEDS_REVIEW or with terminal rejections are left as they are.
                    if (outboxEntity.state != "NEEDS_REVIEW" && validatedSyncOutboxDeliveryState.terminalRejections.isEmpty()) {
                        val targets = setOf(sn)
                        // Acknowledgements for other devices are dropped. If A and B had
                        // acknowledged and the target is B, only B is kept. Targets and delivery
                        // state use separate clock reads and separate calls.
                        val acknowledged = validatedSyncOutboxDeliveryState.acknowledgedSns intersect targets
                        val updatedOutbox = SyncOutboxEntity.`copy$default`(outboxEntity, SyncEventLedger.toJsonArray(targets))
                        syncLedgerDao.updateOutboxTargets(shopId, System.currentTimeMillis(), eventId, updatedOutbox.targetSnsJson)
                        SyncEventLedger.updateDeliveryState(syncLedgerDao, updatedOutbox, acknowledged, emptyList(), System.currentTimeMillis())
                        mutated2.element = true
                    }
                }
                Unit
            }
            // Confirms the OAuth token only if the device SN and default base URL are unchanged
            // since the request. Otherwise check throws IllegalStateException with
            // TOKEN_DEVICE_IDENTITY_CHANGED or TOKEN_ENDPOINT_CHANGED and nothing is confirmed.
            10 -> {
                val deviceSn = capturedSecond as String
                val baseUrl = capturedThird as String
                val refreshToken = capturedFirst as String
                val response = capturedFourth as ActivationResponse
                val issuedAt = capturedLong
                check(DeviceIdentifierUtils.cachedDeviceSn() == deviceSn) { "TOKEN_DEVICE_IDENTITY_CHANGED" }
                check(CoreNetwork.defaultConfig.defaultBaseUrl == baseUrl) { "TOKEN_ENDPOINT_CHANGED" }
                CoreAccessTokenStore.confirmOAuthAccessToken(issuedAt, response.expiresInSeconds, refreshToken)
            }
            // The current-upload check runs first. If it throws, the token from the activation
            // receipt is not confirmed.
            11 -> {
                val refreshToken = capturedSecond as String
                val receipt = capturedFirst as CoreDeviceActivationReceipt
                val issuedAt = capturedLong
                DeviceRemoteRepository.`uploadFullDeviceList$requireCurrent`(
                    capturedThird as CoroutineContext,
                    capturedFourth as DeviceTopologyUploadOrigin,
                )
                CoreAccessTokenStore.confirmOAuthAccessToken(issuedAt, receipt.expiresInSeconds, refreshToken)
            }
            // Applies one dining queue change at the given leader fence and version: deleted
            // tickets, tickets, counters, then key-value rows. Each item goes through applyChange
            // under its own key, and the stored clock is raised to the version at the end.
            12 -> {
                val db3 = capturedFirst as CoreRoomDatabase
                val shopDataScopeTokenCapturedToken3 = capturedSecond as ShopDataScopeToken
                val leaderToken = capturedThird as SyncLeaderFenceToken
                val version = capturedLong
                val json = capturedFourth as JSONObject
                val change = json.getJSONObject("change")
                val dao4 = db3.coreKeyValueDao()
                val diningQueueDao = db3.diningQueueDao()
                val shopId4 = shopDataScopeTokenCapturedToken3.shopId
                val deletedTicketIds = ArrayList<String>()
                val deletedJson = change.getJSONArray("deletedTicketIds")
                if (deletedJson != null) {
                    for (item in deletedJson) {
                        val ticketId = item as String
                        // The round trip through UUID accepts only the canonical lowercase form.
                        // An uppercase or unpadded id parses but fails the comparison and throws.
                        require(UUID.fromString(ticketId).toString() == ticketId)
                        DiningQueueSync.`applyChange$apply`(
                            shopId4, dao4, leaderToken, version, "ticket:" + ticketId,
                            DiningQueueSyncAction(deletedTicketIds, ticketId, shopId4, dao4, leaderToken, version),
                        )
                    }
                }
                // History is deleted in batches of at most 250 ids; 600 ids make calls of 250, 250
                // and 100.
                for (chunk in deletedTicketIds.chunked(250)) {
                    DiningQueueRepository.deleteTicketHistory(db3, shopId4, chunk)
                }
                for (item in change.getJSONArray("tickets")) {
                    val ticket = ticket(item as JSONObject)
                    require(ticket.shopId == shopId4)
                    DiningQueueSync.`applyChange$apply`(
                        shopId4, dao4, leaderToken, version, "ticket:" + ticket.id,
                        PosApplicationAction(diningQueueDao, ticket, shopId4, 15),
                    )
                }
                val countersJson = change.getJSONArray("counters")
                if (countersJson != null) {
                    // All counters are parsed and checked against the shop before a single apply
                    // under the counters key. A foreign shop id anywhere rejects the whole set.
                    val counters = countersJson.map { item ->
                        val counterJson = item as JSONObject
                        val counterShopId = counterJson.getLongValue("shopId")
                        val counter = DiningQueueCounter(
                            counterShopId,
                            counterJson.getLongValue("queueId"),
                            counterJson.getLongValue("nextNumber"),
                        )
                        require(counterShopId == shopId4)
                        counter
                    }
                    DiningQueueSync.`applyChange$apply`(
                        shopId4, dao4, leaderToken, version, "counters",
                        PosApplicationAction(diningQueueDao, shopId4, counters, 16),
                    )
                }
                val values = change.getJSONArray("values").map { item ->
                    val valueJson = item as JSONObject
                    CoreKeyValueEntity(valueJson.getString("key"), valueJson.getString("value"))
                }
                val pickupKey = "pickup_screens:" + shopId4
                // The pickup screen row may only arrive together with the queue's screens row.
                if (values.any { it.key == pickupKey }) {
                    require(
                        values.size == 2 &&
                            values.map { it.key }.toSet() == setOf(pickupKey, "dining_queue:" + shopId4 + ":screens")
                    )
                }
                val strStorageKey = DiningQueueConfigManager.storageKey(shopId4)
                // Keys are checked one at a time inside the loop, so a disallowed key throws after
                // earlier rows were applied. The config storage key is applied through
                // applyConfigRow; every other key goes through applyChange.
                for (entity in values) {
                    val key2 = entity.key
                    require(key2.startsWith("dining_queue:" + shopId4 + ":") || key2 == strStorageKey || key2 == pickupKey)
                    if (key2 == strStorageKey) {
                        DiningQueueSync.applyConfigRow(db3, shopDataScopeTokenCapturedToken3, leaderToken, version, entity.value)
                    } else {
                        DiningQueueSync.`applyChange$apply`(
                            shopId4, dao4, leaderToken, version, key2,
                            DiningQueueSyncTask(dao4, entity, 0),
                        )
                    }
                }
                val clockKey = "dining_queue:" + shopId4 + ":clock"
                // A missing clock counts as 0, and a non-numeric stored value throws
                // NumberFormatException. The clock only moves forward: stored 12 stays for version
                // 10 and becomes 15 for version 15.
                val storedClock = dao4.getByKey(clockKey)?.value?.toLong() ?: 0L
                if (storedClock < version) {
                    dao4.insertOrReplace(CoreKeyValueEntity(clockKey, version.toString()))
                }
                Unit
            }
            else -> {
                // Used for kind 13 and any other unmatched kind. It logs the failed order publish
                // with its phase, task id, order id, content and exception.
                val phase = capturedSecond as String
                val taskId = capturedThird as String
                val orderId = capturedLong
                val messageContent = capturedFirst as String
                val error = capturedFourth as Exception
                CoreLogger.e(
                    "OrderSyncTaskService",
                    "\u8fdc\u7aef\u8ba2\u5355\u63d0\u4ea4\u540e\u53d1\u5e03\u5931\u8d25 phase=" + phase + " taskId=" + taskId +
                        " orderId=" + orderId + " content=" + messageContent,
                    error,
                )
                Unit
            }
        }
    }
}
