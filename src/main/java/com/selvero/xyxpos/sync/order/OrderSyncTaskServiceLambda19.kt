/*
 * Handles an incoming order-audit message on the host device by looking up the referenced order
 * detail in the token's shop. Once that detail is in a terminal approval state, it persists a
 * reliable ORDER_AUDIT_STATUS_CHANGED reply to the nodes the message came from. The Boolean result
 * is false when the device is not host, the detail is unknown or the state is not terminal. After
 * a reply it stops relaying, drops the detail from the approval queue and retires stale request
 * relays.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.toBusinessMessageEndpoint
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageEndpoint
import org.json.JSONObject

class OrderSyncTaskServiceLambda19(
    private val message: BusinessMessage,
    private val token: ShopDataScopeToken,
    private val database: CoreRoomDatabase
) : () -> Boolean {

    override fun invoke(): Boolean {
        // A null host flag counts as not host.
        if (OrderSyncTaskService.currentLocalIsHost() != true) return false
        // A message for another shop is thrown as an error rather than skipped.
        if (message.shopId != token.shopId) throw IllegalArgumentException("审核回传店铺不一致")
        val payload = JSONObject(message.body)
        // Requests carry the detail id under "id" and other types under "detailId"; a missing key
        // makes getLong throw.
        val detailId = payload.getLong(
            if (message.type == BusinessMessageType.ORDER_AUDIT_REQUEST) "id" else "detailId"
        )
        // An unknown detail returns false and nothing is persisted.
        val detail = database.orderInfoDetailDao().getById(detailId, token.shopId) ?: return false
        val localSn = OrderSyncTaskService.currentLocalSn()
        val endpoint = OrderSyncTaskService.localConfig?.deviceType?.toBusinessMessageEndpoint()
            ?: BusinessMessageEndpoint.UNKNOWN
        // 仅当明细已处于审核终态时，向来源节点回传终态
        val reply = OrderApprovalStatus.fromValue(detail.approveStatus)?.takeIf { it.isTerminal }?.let { status ->
            val replyPayload = JSONObject(message.body)
            val requestDetail = message.type == BusinessMessageType.ORDER_AUDIT_REQUEST
            val acceptedAudit = message.type in setOf(
                BusinessMessageType.ORDER_AUDIT_REQUEST,
                BusinessMessageType.ORDER_AUDIT_RESULT,
                BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED
            )
            val id = detail.id
            // All checks must hold: the message is an audit type, the detail belongs to the
            // message's shop, a request's deptId matches that shop, and the payload id equals the
            // stored id.
            val identityMatches = acceptedAudit && detail.deptId == message.shopId &&
                (!requestDetail || replyPayload.getLong("deptId") == message.shopId) &&
                replyPayload.getLong(if (requestDetail) "id" else "detailId") == id
            if (!identityMatches || id == null)
                throw IllegalArgumentException("审核终态回传身份不一致 detail=$detail request=$message")
            val orderId = detail.orderId?.takeIf { it > 0L }
                ?: throw IllegalArgumentException("审核终态回传缺少父订单 detail=$detail")
            // && binds tighter than ||, so this throws on a differing non-null payload orderId or
            // a differing header orderId; an absent payload orderId passes.
            if (replyPayload.has("orderId") && !replyPayload.isNull("orderId") &&
                replyPayload.getLong("orderId") != orderId ||
                message.orderId?.let { it != orderId } == true
            )
                throw IllegalArgumentException(
                    "审核终态回传父订单不一致 detail=$detail request=$message"
                )
            // Sender and relay node, minus blanks and this device; e.g. both equal to localSn
            // leaves an empty set, which throws.
            val receivers = setOfNotNull(
                message.sourceSn.takeIf { it.isNotBlank() },
                message.receivedFromSn
            ).filter { it.isNotBlank() && it != localSn }.toSet()
            if (receivers.isEmpty())
                throw IllegalArgumentException("审核终态回传缺少来源节点 request=$message")
            val body = JSONObject()
                .put("detailId", detailId)
                .put("orderId", orderId)
                .put("detailSnapshot", JSON.toJSONString(detail))
                .put("status", status.name)
                .put("approved", status.approved)
                .put("auditorName", detail.auditName)
                .put(
                    "backendApproval",
                    detail.source == "SCAN" || status == OrderApprovalStatus.CANCEL
                )
            detail.remark?.takeIf { it.isNotBlank() }?.let { body.put("reason", it) }

            // Receivers are sorted, so {"B","A"} always yields the suffix "A_B", e.g.
            // audit_terminal_reply_5_42_PASS_A_B.
            BusinessMessage(
                messageId = "audit_terminal_reply_${message.shopId}_${detailId}_${status.name}_${
                    receivers.sorted().joinToString("_")
                }",
                type = BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED,
                shopId = message.shopId,
                masterDataVersion = message.masterDataVersion,
                sourceSn = localSn,
                sourceEndpoint = endpoint,
                targetSns = receivers,
                orderId = orderId,
                businessKey = "approval_status_$detailId",
                body = body.toString(),
                requireAck = true
            ).also { OrderSyncTaskService.businessMessageManager.persistReliableMessage(database, it, token) }
        }
        // A non-terminal status leaves reply null, meaning nothing was sent.
        reply ?: return false
        // An approved or refused detail that has its own origin also gets a "_result" copy
        // addressed only to the original sender.
        if (detail.approveStatus in setOf("PASS", "REFUSE") &&
            detail.sourceSn?.isNotBlank() == true &&
            message.sourceSn.isNotBlank() &&
            message.sourceSn != OrderSyncTaskService.currentLocalSn()
        ) {
            OrderSyncTaskService.businessMessageManager.persistReliableMessage(
                database,
                reply.copy(
                    messageId = "${reply.messageId}_result",
                    targetSns = setOf(message.sourceSn)
                ),
                token
            )
        }
        // Runs only after the reply is persisted; any exception above skips these steps.
        message.suppressRelayAfterLocalHandling = true
        OrderApproveQueueManager.remove(detailId)
        OrderSyncTaskService.retireStaleOrderAuditRequestRelay(
            database, token, token.shopId, detailId, detail.orderId
        )
        return true
    }
}

class OrderSyncTaskServicePersistLambda(
    private val database: CoreRoomDatabase,
    private val message: BusinessMessage,
    private val token: ShopDataScopeToken
) : () -> Unit {
    /**
     * Arguments are fixed at construction, so the persist can run later as a callable.
     */
    override fun invoke() {
        OrderSyncTaskService.businessMessageManager.persistReliableMessage(database, message, token)
    }
}
