package com.selvero.xyxpos.sync.message

import androidx.lifecycle.AppViewModelStore
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSync
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.ConnectionPool
import okhttp3.MultipartBody
import retrofit2.Retrofit
import java.util.concurrent.atomic.AtomicBoolean

class BusinessMessageManager(
    private val syncManagerProvider: () -> DiningQueueSync?,
    private val localSnProvider: () -> String,
    private val localShopIdProvider: () -> Long?,
    private val localEndpointProvider: () -> DeviceEndpoint?,
    private val localMasterDataVersionProvider: () -> String,
    private val minimumRequestVersionProvider: () -> String,
    private val incomingProcessingGate: suspend (BusinessMessage, suspend () -> Unit) -> Unit,
    private val onReliableMessagePersisted: () -> Unit
) {
    companion object {
        /**
         * 只有必须进入持久业务投递账本、且收件后应转送给对端处理的业务消息类型，才可跨端迁移。
         */
        val transferableBusinessEventTypes: Set<String> =
            BusinessMessageType.entries.filter { type ->
                requiresPersistentDelivery(type) && shouldRelayIncomingBusinessMessage(type)
            }.mapTo(linkedSetOf()) { type -> type.name }
    }

    private var replayCursor: SyncOutboxEntity? = null
    private var replayCursorScope: Triple<String?, Long?, String?>? = null
    private var replayScanStartedAtMillis: Long = 0L

    private val localShopTokenProvider: () -> String? = { null }
    private val routeResolver: BusinessMessageRouteResolver = BusinessMessageRouteResolver
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("BusinessMessageManager")
    )
    private val eventLedger = PersistentBusinessMessageEventLedger
    private val withUnchangedShopScope: (Long?, () -> Unit) -> Unit = { _, block -> block() }
    private val replicaDeliveryAllowed: (BusinessMessage, String, Long?) -> Boolean = { _, _, _ -> true }

    private val handlers = LinkedHashMap<BusinessMessageType, MutableList<BusinessMessageHandler>>()
    private val processedMessageLock = Any()
    private val processedMessages = LinkedHashMap<String, Long>()
    private val dependencyProcessingGate = ConnectionPool(11)
    private val incomingAdmission = MultipartBody.Builder(18)
    private val replayInProgress = AtomicBoolean(false)
    private val replayRestartRequested = AtomicBoolean(false)
    private val retryWindow = AppViewModelStore(12)
    private val acknowledgementQueue = Retrofit.Builder(scope, ::persistIncomingAcknowledgement, {})

    /**
     * 处理一条收到的业务消息；只有收件事务已提交时才发送 ACK 并执行各处理器的收尾。
     */
    private suspend fun processIncomingMessage(
        message: BusinessMessage,
        handlers: List<BusinessMessageHandler>
    ) {
        // Set only through markReceiptCommitted, which every processing path receives.
        var receiptCommitted = false
        val markReceiptCommitted: () -> Unit = { receiptCommitted = true }

        suspend fun processWithinVersionBoundary() {
            processIncomingMessageWithinVersionBoundary(message, handlers, markReceiptCommitted, false)
        }

        // 这些消息类型不等待页面切换结束
        val skipsPageTransitionGate = when (message.type.ordinal) {
            // Types are matched by enum ordinal, so inserting or reordering BusinessMessageType
            // entries changes which types skip the wait.
            24, 27, 28, 30, 36, 40, 41, 42, 43, 45, 46 -> true
            else -> false
        }
        if (!skipsPageTransitionGate) {
            // Runs before the runtime check, so gated types may suspend here before any
            // validation.
            CorePageTransitionGate.awaitTransitionIdle()
        }

        try {
            requireReceivedRuntime(message)
            val type = message.type
            if (splitsRecoveryNetworkFromWrites(type) ||
                type == BusinessMessageType.ORDER_AUDIT_RESULT ||
                type == BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED ||
                type == BusinessMessageType.ORDER_PAYMENT_RESULT ||
                type == BusinessMessageType.ORDER_AUDIT_REQUEST ||
                type == BusinessMessageType.INVENTORY_CHANGED ||
                type == BusinessMessageType.KDS_ORDER_EVENT ||
                type == BusinessMessageType.INVENTORY_CONFIGURE_REQUEST ||
                type == BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED ||
                type == BusinessMessageType.TABLE_CLEAR_SETTINGS_REQUEST ||
                type == BusinessMessageType.MEMBER_HANDOVER_SETTING_REQUEST ||
                type == BusinessMessageType.MEMBER_HANDOVER_SETTING_RESULT
            ) {
                // For these types only the runtime re-check holds the exclusive gate. The
                // processing call below runs after the gate is released, with the last argument
                // true.
                dependencyProcessingGate.runExclusive(message) { requireReceivedRuntime(message) }
                processIncomingMessageWithinVersionBoundary(message, handlers, markReceiptCommitted, true)
            } else if (type != BusinessMessageType.DEVICE_HEARTBEAT &&
                type != BusinessMessageType.DEVICE_HEARTBEAT_ACK
            ) {
                // All other types, except the heartbeat pair, run the whole processing inside the
                // exclusive gate.
                dependencyProcessingGate.runExclusive(message) { processWithinVersionBoundary() }
            } else {
                // Heartbeat and heartbeat ACK bypass the gate entirely.
                processWithinVersionBoundary()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; any other failure is only
            // logged and ends this round unacknowledged.
            throw e
        } catch (e: Throwable) {
            CoreLogger.e(
                "BusinessMessageManager",
                "业务消息本轮处理未完成，未确认收件 message=$message",
                e
            )
        }

        // ACK and handler wrap-up run only if the processing call invoked markReceiptCommitted. A
        // failure logged above leaves the flag false, so nothing is acknowledged and the sender's
        // retransmission gets another attempt.
        if (!receiptCommitted) {
            return
        }

        try {
            // A failed ACK does not undo the committed receipt, and the handler wrap-up below
            // still runs.
            sendBusinessMessageAck(message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            CoreLogger.e(
                "BusinessMessageManager",
                "业务消息已处理，ACK 发送失败，来源重传时继续确认 message=$message",
                e
            )
        }

        // Each handler's wrap-up is isolated: one that throws is logged and the rest still run.
        for (handler in handlers) {
            try {
                handler.afterReceiptCommitted(message)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                CoreLogger.e(
                    "BusinessMessageManager",
                    "业务消息收件已提交，后续收尾未完成 message=$message",
                    e
                )
            }
        }
    }
}
