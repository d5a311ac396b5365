/*
 * Sends an approval result for one order detail to a single target terminal as a business message.
 * It first confirms that the shop scope is unchanged. It then compares the trimmed target and
 * local serial numbers and returns an empty dispatch result when either is blank or they match.
 * Otherwise it builds a JSON payload that includes a terminal snapshot of the detail, dispatches
 * it under a detail-keyed business key, logs the send and returns the dispatch result.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.DeskMutationPublicationStore
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * 向目标终端发送审核结果；目标 SN 或本机 SN 为空、或目标即本机时不发送。
 */
class EnqueueApprovalResultLambda(
    private val expectedShopToken: ShopDataScopeToken,
    private val targetSn: String?,
    private val terminalStatus: OrderApprovalStatus,
    private val detailId: Long,
    private val database: CoreRoomDatabase,
    private val auditorName: String?,
    private val orderId: Long?,
    private val approved: Boolean,
    private val reason: String?
) : suspend (CoroutineScope) -> BusinessMessageDispatchResult {
    override suspend fun invoke(scope: CoroutineScope): BusinessMessageDispatchResult {
        ShopDataScope.requireUnchanged(expectedShopToken)
        val localSn = OrderSyncBridge.currentLocalSn()
        val normalizedTarget = (targetSn ?: "").trim()
        val normalizedLocal = (localSn ?: "").trim()
        // For example, target " A1 " and local "A1" trim to the same value, so nothing is sent. A
        // null SN is treated as empty.
        if (normalizedTarget.isEmpty() || normalizedLocal.isEmpty() || normalizedTarget == normalizedLocal) {
            return BusinessMessageDispatchResult("", emptyList(), emptyList(), emptyList())
        }
        // This check runs only after the skip path, so a non-terminal status with no remote target
        // returns without throwing.
        require(terminalStatus.isTerminal) { "审核结果终态无效: $terminalStatus" }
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
        // The reason key is left out entirely when reason is null or whitespace, rather than
        // stored as an empty value.
        if (!reason.isNullOrBlank()) {
            payload.put("reason", reason)
        }
        val body = payload.toString()
        // This cannot throw here, because a null target became empty and already returned above.
        val target = requireNotNull(targetSn)
        val result = OrderSyncTaskService.dispatchBusinessMessage(
            type = BusinessMessageType.ORDER_AUDIT_RESULT,
            payload = body,
            orderId = orderId,
            businessKey = "approval_result_$detailId",
            targetSns = setOf(target),
            shopId = expectedShopToken.shopId,
            scopeToken = expectedShopToken,
            database = database
        )
        // The log reports the approved constructor argument, while the payload carries
        // terminalStatus.approved. These are separate values.
        CoreLogger.i(
            "OrderSyncTaskService",
            "审核结果发送 detailId=$detailId status=$terminalStatus approved=$approved target=$targetSn"
        )
        return result
    }
}
