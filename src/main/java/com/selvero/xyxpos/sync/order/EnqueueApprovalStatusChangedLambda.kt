/*
 * Broadcasts an approval's terminal status to the shop as a business message. Once the message has
 * been recorded, it retires stale audit-request relays for the same detail and order. Inputs are
 * checked first: the shop scope must be unchanged, both ids must be positive and the status must
 * be terminal. Unlike the approval result message, no target set is passed to the dispatch.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * 同店广播审核终态，入账成功后退役过期的审核请求中继。
 */
class EnqueueApprovalStatusChangedLambda(
    private val expectedShopToken: ShopDataScopeToken,
    private val detailId: Long,
    private val orderId: Long,
    private val terminalStatus: OrderApprovalStatus,
    private val database: CoreRoomDatabase,
    private val auditorName: String?,
    private val backendApproval: Boolean,
    private val approved: Boolean,
    private val reason: String?
) : suspend (CoroutineScope) -> BusinessMessageDispatchResult {
    override suspend fun invoke(scope: CoroutineScope): BusinessMessageDispatchResult {
        ShopDataScope.requireUnchanged(expectedShopToken)
        require(detailId > 0L) { "审核终态缺少有效批次 ID" }
        require(orderId > 0L) { "审核终态缺少有效订单 ID" }
        require(terminalStatus.isTerminal) { "审核终态无效: $terminalStatus" }
        val payload = JSONObject()
            .put("detailId", detailId)
            .put(
                "detailSnapshot",
                OrderSyncTaskService.encodeApprovalTerminalSnapshot(database, detailId, expectedShopToken, terminalStatus)
            )
            .put("approved", terminalStatus.approved)
            .put("status", terminalStatus.name)
            .put("auditorName", auditorName)
            .put("orderId", orderId)
            .put("backendApproval", backendApproval)
            .apply {
                // The reason is added only when it is non-blank, and it sits inside apply so the
                // chain can still end in toString.
                if (!reason.isNullOrBlank()) {
                    put("reason", reason)
                }
            }
            .toString()
        // The business key approval_status_<detailId>, for example approval_status_42 for detail
        // 42, ties the message to this detail.
        val result = OrderSyncTaskService.dispatchBusinessMessage(
            type = BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED,
            payload = payload,
            orderId = orderId,
            businessKey = "approval_status_${detailId}",
            shopId = expectedShopToken.shopId,
            scopeToken = expectedShopToken,
            database = database
        )
        // A blank messageId is treated as not recorded and throws, so the relay retirement below
        // never runs for an unrecorded message.
        check(result.messageId.isNotBlank()) {
            "审核终态消息未可靠入账 detailId=$detailId status=$terminalStatus body=$payload result=$result"
        }
        // This runs only after the check above passes, and it uses the same token, shop and ids as
        // the message.
        OrderSyncTaskService.retireStaleOrderAuditRequestRelay(
            database = database,
            expectedShopToken = expectedShopToken,
            shopId = expectedShopToken.shopId,
            detailId = detailId,
            orderId = orderId
        )
        CoreLogger.i(
            "OrderSyncTaskService",
            "同店审核终态已入队 detailId=$detailId status=$terminalStatus approved=$approved"
        )
        return result
    }
}
