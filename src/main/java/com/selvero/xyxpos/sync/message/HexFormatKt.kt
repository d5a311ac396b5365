@file:JvmName("HexFormatKt")

package com.selvero.xyxpos.sync.message

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import com.selvero.xyxpos.sync.XLog
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.data.sync.SyncIsolatedRecordsException
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageEndpoint
import com.selvero.xyxpos.sync.message.BusinessMessageRouteResolver
import com.selvero.xyxpos.sync.message.BusinessMessageTargetSendResult
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncPeer
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Returns one result per target in the same order as targetSns, because map followed by awaitAll
 * keeps positions. The helper turns ordinary send failures into false results, so one failing
 * target does not abort the others.
 */
internal fun dispatchBusinessMessageTargets(
    targetSns: List<String>,
    contextFunction: (String) -> String,
    sendFunction: (String) -> Boolean
): List<BusinessMessageTargetSendResult> {
    // An empty list or a single target is sent on the calling thread, with no coroutine setup.
    if (targetSns.size <= 1) {
        return targetSns.map { targetSn ->
            dispatchBusinessMessageTargetsSendTarget(
                sendFunction = sendFunction,
                contextFunction = contextFunction,
                targetSn = targetSn
            )
        }
    }

    // runBlocking holds the caller's thread until every concurrent send on the IO dispatcher has
    // finished.
    return runBlocking {
        targetSns.map { targetSn ->
            async(Dispatchers.IO) {
                dispatchBusinessMessageTargetsSendTarget(
                    sendFunction = sendFunction,
                    contextFunction = contextFunction,
                    targetSn = targetSn
                )
            }
        }.awaitAll()
    }
}

/**
 * A send that returns normally reports its own Boolean. CancellationException is rethrown, so
 * cancelling the surrounding runBlocking still stops the sends. Any other exception is logged and
 * becomes a false result.
 */
private fun dispatchBusinessMessageTargetsSendTarget(
    sendFunction: (String) -> Boolean,
    contextFunction: (String) -> String,
    targetSn: String
): BusinessMessageTargetSendResult {
    return try {
        BusinessMessageTargetSendResult(targetSn, sendFunction(targetSn))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // contextFunction runs only on failure. If it throws too, its error is attached as
        // suppressed to the send error and a fixed placeholder takes its place in the log.
        val targetContext = try {
            contextFunction(targetSn)
        } catch (contextError: Exception) {
            error.addSuppressed(contextError)
            "failure_context_unavailable"
        }
        // The log entry holds the sn, the context text and the full stack trace of the send error,
        // including any suppressed context error.
        CoreErrorLogStore.create(
            "business_target_failed",
            "sn=$targetSn $targetContext failure=${error.stackTraceToString()}",
            false
        )
        BusinessMessageTargetSendResult(targetSn, false)
    }
}


/**
 * Runs one control transfer with fixed request parameters and a 250 ms timeout into the caller's
 * buffer. It logs the device, vid, pid, config, interface, requested length, returned count and
 * the received bytes as hex, then returns the raw count.
 */
@OptIn(ExperimentalStdlibApi::class)
private fun readQuery(
    usbProbeConnection: UsbDeviceConnection,
    config: Int, interfaceId: Int, device: UsbDevice, usBbuf: ByteArray
): Int {
    val getDeviceIdLength = usbProbeConnection.controlTransfer(
        /* requestType = */ 161,
        /* request = */ 0,
        /* value = */ config,
        /* index = */ interfaceId,
        /* buffer = */ usBbuf,
        /* length = */ usBbuf.size,
        /* timeout = */ 250
    )

    // The count is clamped to the buffer bounds before hex formatting. A negative transfer result
    // such as -1 gives an empty hex string instead of an invalid range.
    val prettyPrefix = usBbuf.toHexString(
        startIndex = 0,
        endIndex = getDeviceIdLength.coerceIn(0, usBbuf.size),
        format = HexFormat.Default
    )

    CoreLogger.i(
        "UsbPrinterIdentity",
        "GET_DEVICE_ID device=" + device.deviceName +
                " vid=" + device.vendorId +
                " pid=" + device.productId +
                " config=" + config +
                " interface=" + interfaceId +
                " requested=" + usBbuf.size +
                " received=" + getDeviceIdLength +
                " raw=" + prettyPrefix
    )
    return getDeviceIdLength
}

/**
 * Returns true for every type except the listed pickup, credential, reset, bootstrap, heartbeat,
 * acknowledgement and device-management types. Any new enum constant therefore counts as
 * referencing the generation unless it is added here.
 */
fun BusinessMessageType.referencesBusinessDatabaseGeneration(): Boolean =
    this !in setOf(
        BusinessMessageType.PICKUP_REQUEST,
        BusinessMessageType.PICKUP_RESPONSE,
        BusinessMessageType.PICKUP_CALL,
        BusinessMessageType.SHOP_SYNC_CREDENTIALS,
        BusinessMessageType.BUSINESS_DATA_RESET,
        BusinessMessageType.DATABASE_BOOTSTRAP,
        BusinessMessageType.DEVICE_HEARTBEAT,
        BusinessMessageType.DEVICE_HEARTBEAT_ACK,
        BusinessMessageType.BUSINESS_MESSAGE_ACK,
        BusinessMessageType.DEVICE_LIST_CHANGED,
        BusinessMessageType.DEVICE_UNBOUND,
        BusinessMessageType.DEVICE_TYPE_CHANGE_REQUEST,
        BusinessMessageType.DEVICE_TYPE_CHANGE_RESULT
    )

/**
 * These types reach the persistent-outbox peers as well as the shop replica peers in
 * resolveBusinessMessageTargetSns.
 */
internal fun BusinessMessageType.requiresPersistentDelivery(): Boolean =
    this in setOf(
        BusinessMessageType.PICKUP_FACT,
        BusinessMessageType.DINING_QUEUE_CHANGED,
        BusinessMessageType.DEVICE_UNBOUND,
        BusinessMessageType.TABLE_STATUS_CHANGED,
        BusinessMessageType.KDS_ORDER_EVENT,
        BusinessMessageType.KDS_STATE_CHANGED,
        BusinessMessageType.ORDER_REMARK_CHANGED,
        BusinessMessageType.INVENTORY_CHANGED,
        BusinessMessageType.GOODS_CHANGED,
        BusinessMessageType.ORDER_PAYMENT_RESULT,
        BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED,
        BusinessMessageType.HANDOVER_CHANGED,
        BusinessMessageType.ROLE_PERMISSIONS_CHANGED,
        BusinessMessageType.MEMBER_RECHARGE_CHANGED,
        BusinessMessageType.ORDER_AUDIT_REQUEST,
        BusinessMessageType.ORDER_AUDIT_RESULT,
        BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED,
        BusinessMessageType.HELD_ORDER_DELETED,
        BusinessMessageType.MASTER_DATA_SYNC_REQUEST,
        BusinessMessageType.BUSINESS_DATA_RESET
    )

/**
 * Every type here is also in requiresPersistentDelivery. DEVICE_UNBOUND, TABLE_STATUS_CHANGED,
 * KDS_ORDER_EVENT, ORDER_REMARK_CHANGED, TABLE_CLEAR_SETTINGS_CHANGED and MEMBER_RECHARGE_CHANGED
 * are persistent but not synchronous.
 */
fun BusinessMessageType.requiresSynchronousOutboxPersistence(): Boolean =
    this in setOf(
        BusinessMessageType.PICKUP_FACT,
        BusinessMessageType.DINING_QUEUE_CHANGED,
        BusinessMessageType.MASTER_DATA_SYNC_REQUEST,
        BusinessMessageType.KDS_STATE_CHANGED,
        BusinessMessageType.ORDER_PAYMENT_RESULT,
        BusinessMessageType.INVENTORY_CHANGED,
        BusinessMessageType.GOODS_CHANGED,
        BusinessMessageType.HANDOVER_CHANGED,
        BusinessMessageType.ROLE_PERMISSIONS_CHANGED,
        BusinessMessageType.ORDER_AUDIT_REQUEST,
        BusinessMessageType.ORDER_AUDIT_RESULT,
        BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED,
        BusinessMessageType.HELD_ORDER_DELETED,
        BusinessMessageType.BUSINESS_DATA_RESET
    )

/**
 * 按消息类型与对端资料解析业务消息的目标 sn，保留输入顺序并按 sn 去重。
 */
internal fun resolveBusinessMessageTargetSns(
    message: BusinessMessage,
    localShopReplicaPeers: List<SyncPeer>,
    localPersistentOutboxPeers: List<SyncPeer>,
    routeResolver: BusinessMessageRouteResolver,
    localIsHost: Boolean? = null
): List<String> {
    val explicitTargets = message.targetSns
    // distinctBy keeps the first peer for each sn. A replica peer is added before an outbox peer,
    // so it wins when both share an sn.
    val ledgerPeers = buildList {
        addAll(localShopReplicaPeers)
        if (message.type.requiresPersistentDelivery()) {
            addAll(localPersistentOutboxPeers)
        }
    }.filter { peer ->
        // 只保留可接收业务消息、同环境且店铺兼容的对端
        XLog.canReceiveBusinessMessages(peer.profile) &&
            peer.profile.environment == CoreSyncEnvironment.current &&
            XLog.isBusinessShopCompatible(message.shopId, peer.profile.shopId)
    }.distinctBy { it.profile.sn }
    // These broadcast types go to every eligible ledger peer, narrowed to the explicit targets
    // when any are given. The result follows ledger order, not the order of targetSns.
    if (message.type == BusinessMessageType.DEVICE_LIST_CHANGED ||
        message.type == BusinessMessageType.DEVICE_UNBOUND ||
        message.type == BusinessMessageType.DEVICE_HEARTBEAT ||
        message.type == BusinessMessageType.BUSINESS_DATA_RESET
    ) {
        val allTargets = ledgerPeers.map { it.profile.sn }
        return if (explicitTargets.isEmpty()) {
            allTargets
        } else {
            allTargets.filter { it in explicitTargets }
        }
    }
    // Acknowledgements and credentials only go to sns that were named explicitly and are in the
    // ledger. An empty targetSns gives an empty list.
    if (message.type == BusinessMessageType.DEVICE_HEARTBEAT_ACK ||
        message.type == BusinessMessageType.BUSINESS_MESSAGE_ACK ||
        message.type == BusinessMessageType.SHOP_SYNC_CREDENTIALS
    ) {
        val ledgerSns = ledgerPeers.mapTo(LinkedHashSet()) { it.profile.sn }
        return explicitTargets.filter { it in ledgerSns }
    }
    // Only an explicit false selects the single-host path. A null localIsHost is handled the same
    // way as true. With no eligible host peer, the result is empty.
    if (localIsHost == false) {
        // 本机不是主控时，只发送给排序后的第一个主控候选。
        return ledgerPeers
            .filter { it.profile.isHost == true }
            .sortedWith(compareByDescending<SyncPeer> { it.profile.masterSinceMillis }.thenBy { it.profile.sn })
            .take(1)
            .map { it.profile.sn }
    }
    // Explicit targets win over endpoint routing, but only sns that passed the ledger filters are
    // kept.
    val ledgerSns = ledgerPeers.mapTo(LinkedHashSet()) { it.profile.sn }
    if (explicitTargets.isNotEmpty()) {
        return explicitTargets.filter { it in ledgerSns }
    }
    // 未指定目标端点时，按消息类型在枚举中的序号选择默认接收端点。
    val replicaEndpoints = if (message.targetEndpoints.isNotEmpty()) {
        message.targetEndpoints
    } else {
        // Routing depends on each type's ordinal, so reordering or inserting BusinessMessageType
        // constants silently changes the endpoints. An ordinal with no branch throws
        // NoWhenBranchMatchedException.
        when (message.type.ordinal) {
            // An empty endpoint set means only the host rule at the end of this function can pick
            // a peer.
            0, 1, 4, 13, 14, 16, 17, 18, 25, 26, 27, 28, 29, 43, 44, 46, 48 -> emptySet<BusinessMessageEndpoint>()
            2, 7, 12, 15, 20, 21, 32, 33, 34, 45, 47 -> BusinessMessageRouteResolver.businessReplicaEndpoints
            3 -> setOf(BusinessMessageEndpoint.POS, BusinessMessageEndpoint.DINING_QUEUE)
            5 -> BusinessMessageRouteResolver.tableStatusEndpoints
            6, 8, 31 -> setOf(BusinessMessageEndpoint.POS)
            9 -> setOf(
                BusinessMessageEndpoint.WAITER,
                BusinessMessageEndpoint.SELF_ORDER,
                BusinessMessageEndpoint.H5,
                BusinessMessageEndpoint.KDS
            )
            10, 11 -> setOf(
                BusinessMessageEndpoint.POS,
                BusinessMessageEndpoint.WAITER,
                BusinessMessageEndpoint.SELF_ORDER,
                BusinessMessageEndpoint.KDS
            )
            19 -> setOf(BusinessMessageEndpoint.KDS)
            22, 30 -> setOf(
                BusinessMessageEndpoint.POS,
                BusinessMessageEndpoint.SELF_ORDER
            )
            23, 24 -> setOf(
                BusinessMessageEndpoint.POS,
                BusinessMessageEndpoint.WAITER,
                BusinessMessageEndpoint.SELF_ORDER,
                BusinessMessageEndpoint.KDS,
                BusinessMessageEndpoint.H5,
                BusinessMessageEndpoint.AD_DISPLAY,
                BusinessMessageEndpoint.DINING_QUEUE,
                BusinessMessageEndpoint.UNKNOWN
            )
            35, 36, 37, 38, 39, 40, 41, 42 -> setOf(
                BusinessMessageEndpoint.POS,
                BusinessMessageEndpoint.WAITER,
                BusinessMessageEndpoint.SELF_ORDER,
                BusinessMessageEndpoint.KDS,
                BusinessMessageEndpoint.AD_DISPLAY,
                BusinessMessageEndpoint.UNKNOWN
            )
            else -> throw NoWhenBranchMatchedException()
        }
    }
    // A dining-queue device is always treated as DINING_QUEUE. Otherwise the route is read from
    // extras in the order businessEndpoint, endpoint, deviceRole and matched case-insensitively to
    // an enum name, so "kds" maps to KDS. An unmatched or absent value falls back to
    // the device type's business endpoint (toBusinessMessageEndpoint).
    return ledgerPeers.filter { peer ->
        val profile = peer.profile
        val location = peer.location
        val endpoint = if (profile.deviceType == SyncDeviceType.DINING_QUEUE) {
            BusinessMessageEndpoint.DINING_QUEUE
        } else {
            val rawRoute = location.extras["businessEndpoint"]
                ?: location.extras["endpoint"]
                ?: location.extras["deviceRole"]
            if (rawRoute != null) {
                BusinessMessageEndpoint.entries.firstOrNull { it.name.equals(rawRoute, ignoreCase = true) }
                    ?: profile.deviceType.toBusinessMessageEndpoint()
            } else {
                profile.deviceType.toBusinessMessageEndpoint()
            }
        }
        // Host peers also receive table-status and payment-result messages, even when their
        // endpoint is not in the set.
        endpoint in replicaEndpoints ||
            (
                (
                    message.type == BusinessMessageType.TABLE_STATUS_CHANGED ||
                        message.type == BusinessMessageType.TABLE_STATUS_SYNC_REQUEST ||
                        message.type == BusinessMessageType.ORDER_PAYMENT_RESULT
                    ) &&
                    profile.isHost == true
                )
    }.map { it.profile.sn }
}

/**
 * The push and host steps always run, and the approvals and master-data steps run only with an
 * order hub. They run concurrently and wait for each other inside coroutineScope. Each failure is
 * reported to isolatedRecordsAction with its step name. After all steps finish, the failures are
 * rethrown together as one SyncIsolatedRecordsException.
 */
suspend fun runServingMasterChangeActions(
    hasOrderHub: Boolean,
    defaultState: () -> Unit,
    stopPushCenterAction: suspend () -> Unit,
    resetHostSyncStateAction: suspend () -> Unit,
    cleanOrderSyncRecordsAction: suspend () -> Unit,
    releaseSyncReadinessAction: suspend () -> Unit,
    isolatedRecordsAction: (String, Exception) -> Unit
) {
    // defaultState runs once here and again at the start of every step, so it runs 1 + steps
    // times: 5 with an order hub, 3 without.
    defaultState.invoke()
    val actions = mutableListOf(
        "push" to stopPushCenterAction,
        "host" to resetHostSyncStateAction
    )
    if (hasOrderHub) {
        actions.add("approvals" to cleanOrderSyncRecordsAction)
        actions.add("masterData" to releaseSyncReadinessAction)
    }
    // The list is synchronized because the launched steps may add failures from different threads,
    // depending on the caller's dispatcher.
    val sharedIsolatedRecords = Collections.synchronizedList(mutableListOf<Exception>())
    val steps = actions.map { (name, action) ->
        name to suspend {
            defaultState.invoke()
            action()
        }
    }
    val onIsolatedRecord: (String, Exception) -> Unit = { name, error ->
        sharedIsolatedRecords.add(error)
        isolatedRecordsAction(name, error)
    }
    // 各动作并行执行，失败只记录，不中断其余动作
    coroutineScope {
        steps.forEach { (name, step) ->
            launch {
                try {
                    step()
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so it cancels the whole scope instead of being
                    // counted as an isolated record.
                    throw error
                } catch (error: Exception) {
                    onIsolatedRecord(name, error)
                }
            }
        }
    }
    // The first failure is the first one to finish, not the first step in list order. The
    // remaining failures are attached as suppressed exceptions.
    if (sharedIsolatedRecords.isNotEmpty()) {
        val first = sharedIsolatedRecords.first()
        val failure = SyncIsolatedRecordsException(
            "同步存在未完成的独立记录 count=${sharedIsolatedRecords.size}",
            first
        )
        sharedIsolatedRecords.drop(1).forEach(failure::addSuppressed)
        throw failure
    }
}



/**
 * Defers only the first attempt of a master-data request within 15 s of its first receipt.
 * Received at 1000 and attempted at 10000 gives a difference of 9000, so the call is deferred.
 * Attempted at 20000, or with initialReceivedAt 0, it is not.
 */
internal fun shouldDeferInitialMasterDataRequestReplay(
    type: BusinessMessageType,
    attempt: Int,
    initialReceivedAt: Long,
    attemptedAt: Long
): Boolean {
    return type == BusinessMessageType.MASTER_DATA_SYNC_REQUEST &&
        attempt == 0 &&
        initialReceivedAt > 0L &&
        attemptedAt >= initialReceivedAt &&
        attemptedAt - initialReceivedAt < 15000L
}

internal fun BusinessMessage.shouldHandleBusinessMessageLocally(localSn: String): Boolean {
    val explicitTargets = targetSns
    if (explicitTargets.isEmpty()) {
        // 未指定目标 sn 时由本机处理
        return true
    }
    // Both sides are trimmed, so " A1 " matches "A1". A blank localSn never matches once explicit
    // targets exist.
    return localSn.trim().takeIf(String::isNotEmpty)
        ?.let { normalizedLocalSn -> explicitTargets.any { it.trim() == normalizedLocalSn } }
        ?: false
}

/**
 * Every incoming type is relayed except the listed sync, unbind, inventory, reset and credential
 * types.
 */
fun shouldRelayIncomingBusinessMessage(type: BusinessMessageType): Boolean =
    type !in setOf(
        BusinessMessageType.MASTER_DATA_SYNC_REQUEST,
        BusinessMessageType.MANUAL_STORE_SYNC_REQUEST,
        BusinessMessageType.DEVICE_UNBOUND,
        BusinessMessageType.INVENTORY_CHANGED,
        BusinessMessageType.BUSINESS_DATA_RESET,
        BusinessMessageType.SHOP_SYNC_CREDENTIALS
    )
