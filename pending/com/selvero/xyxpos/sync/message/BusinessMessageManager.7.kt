package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import java.util.concurrent.CancellationException

data class BusinessMessageDispatchResult(
    val targetSns: List<String>,
    val successSns: List<String>,
    val failedSns: List<String>
)

internal data class BufferedBusinessMessage(
    val protocolMessage: String,
    val targetSns: Set<String>,
    val sourceSn: String,
    val senderSn: String,
    val targetRole: String?,
    val messageId: String,
    val type: BusinessMessageType,
    val businessLabel: String,
    val previewReason: String?,
    val backendReportSatisfiedOnCurrentDevice: Boolean
)

/**
 * 统一封装一期业务消息的构造、发送与反序列化，避免业务层直接拼接 WebSocket 字符串。
 */
class BusinessMessageManager(
    private val syncManagerProvider: () -> MasterSlaveSyncManager?,
    private val localSnProvider: () -> String?,
    private val routeResolver: BusinessMessageRouteResolver,
    private val eventLedger: PersistentBusinessMessageEventLedger,
    private val onReliableMessagePersisted: () -> Unit
) : BusinessMessageHandler {
    private var ordergoListener: OrdergoListener? = null

    /**
     * 注册订购消息监听器。
     */
    fun registerOrdergoListener(listener: OrdergoListener) {
        ordergoListener = listener
    }

    /**
     * 处理一期刚需业务消息。收到 SLAVE_REPORT 时只记录日志，不执行业务。
     */
    override fun handle(payload: String) {
        val message = BusinessMessageCodec.decode(payload) ?: return
        if (
            message.type != BusinessMessageType.HEARTBEAT &&
            message.type != BusinessMessageType.SLAVE_REPORT &&
            message.type != BusinessMessageType.REPORT_RESULT &&
            message.type != BusinessMessageType.ORDER_AUDIT_REQUEST &&
            message.type != BusinessMessageType.BUSINESS_ACK
        ) {
            CoreLogger.i(
                "BusinessMessageManager",
                "收到业务消息 type=${message.type} messageId=${message.messageId} source=${message.sourceSn}"
            )
        }
        // Acks are consumed here and never relayed.
        if (message.type == BusinessMessageType.BUSINESS_ACK) {
            handleBusinessAck(message)
            return
        }
        if (message.type == BusinessMessageType.ORDERGO) {
            relayIncomingMessageIfNeeded(message)
            // 收到订购消息，转发给UI触发界面打开
            ordergoListener?.onOrdergoReceived(message.targetSn.toString())
            return
        }
        // SLAVE_REPORT is logged and dropped, never relayed.
        if (message.type == BusinessMessageType.SLAVE_REPORT) {
            CoreLogger.i(
                "BusinessMessageManager",
                "\u670d\u52a1\u7aef\u5df2\u5f15\u5165\u540e\u7aef\u8ba2\u8d2d\u6d41\u7a0b\uff0c\u4e0d\u518d\u7edf\u8ba1\u95e8\u5e97\u8ba2\u8d2d/\u9000\u8ba2\u4e0a\u62a5 messageId=${message.messageId}"
            )
            return
        }
        relayIncomingMessageIfNeeded(message)
    }

    private fun handleBusinessAck(message: BusinessMessage) {
        // Acks addressed to another device, or without a received database, are dropped.
        if (message.targetSn != localSnProvider()) return
        val db = message.receivedDatabase ?: return
        // A blank business key is passed to the ledger as null.
        val ledgerBusinessKey = message.businessKey?.takeIf { it.isNotBlank() }
        val confirmed = eventLedger.confirmAck(
            db = db,
            messageId = message.messageId,
            sourceSn = message.sourceSn,
            businessKey = ledgerBusinessKey
        )
        // The callback fires only when confirmAck returns true.
        if (confirmed) {
            onReliableMessagePersisted()
        }
    }

    /**
     * 本机为主机时，把收到的业务消息转发给除来源设备和本机之外的目标设备。
     */
    fun relayIncomingMessageIfNeeded(message: BusinessMessage) {
        if (!shouldRelayIncomingBusinessMessage(message.type)) return
        val syncManager = syncManagerProvider() ?: return
        val isHost = syncManager.latestRoleDecision?.localProfile?.isHost
        if (isHost != true) return
        val localSn = localSnProvider()
        // Source and local device are removed so the relay never echoes back to the sender or to
        // this device.
        val relayTargets = resolveBusinessMessageTargetSns(
            message,
            syncManager.businessPeers,
            syncManager.knownPeers,
            routeResolver,
            isHost
        ).filter { sn -> sn != message.sourceSn && sn != localSn }
        val relayMessage = message.copy(targetSns = relayTargets.toSet())
        // copy() carries only primary-constructor properties; setting the flag explicitly keeps it
        // on the relay either way.
        relayMessage.backendReportSatisfiedOnCurrentDevice = message.backendReportSatisfiedOnCurrentDevice
        // 没有转发目标时，部分消息仍需在本机事件账本中登记
        val requiresLocalLedgerRecord = when (relayMessage.type.ordinal) {
            7 -> {
                val orderId = relayMessage.orderId
                orderId != null && orderId.toLong() > 0L
            }
            12 -> !relayMessage.backendReportSatisfiedOnCurrentDevice && !relayMessage.businessKey.isNullOrBlank()
            else -> false
        }
        val persistWithoutTargets =
            message.type == BusinessMessageType.ORDER_AUDIT_REQUEST || requiresLocalLedgerRecord
        // Persistent types are stored before any send, even with no targets when an audit request
        // or local ledger record applies; checkNotNull throws if the received database or scope
        // token is missing.
        if (requiresPersistentDelivery(message.type) && (relayTargets.isNotEmpty() || persistWithoutTargets)) {
            val database = checkNotNull(message.receivedDatabase)
            val encoded = BusinessMessageCodec.encode(relayMessage)
            val scopeToken = checkNotNull(message.receivedShopScopeToken)
            persistOutgoing(database, relayMessage, encoded, relayTargets, scopeToken, null)
        }
        // With no targets nothing is sent; only the qualifying types get marked processed in the
        // ledger.
        if (relayTargets.isEmpty()) {
            if (requiresLocalLedgerRecord) {
                val database = checkNotNull(message.receivedDatabase)
                val scopeToken = checkNotNull(message.receivedShopScopeToken)
                eventLedger.markProcessed(database, relayMessage.messageId, relayMessage.shopId, scopeToken)
            }
            return
        }
        // Non-persistent types are sent once, directly; failures show up only as the success count
        // in the log.
        if (!requiresPersistentDelivery(message.type)) {
            val result = dispatch(relayMessage, message.receivedShopScopeToken)
            CoreLogger.i(
                "BusinessMessageManager",
                "business message relayed type=${message.type} messageId=${message.messageId} source=" +
                    "${message.sourceSn} targets=${result.targetSns.size} success=${result.successSns.size}"
            )
            return
        }
        try {
            onReliableMessagePersisted()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            CoreLogger.e(
                "BusinessMessageManager",
                "\u4e2d\u7ee7\u5df2\u6301\u4e45\u5316\uff0c\u53d1\u9001\u5524\u9192\u5931\u8d25 message=$relayMessage",
                e
            )
        }
    }
}
