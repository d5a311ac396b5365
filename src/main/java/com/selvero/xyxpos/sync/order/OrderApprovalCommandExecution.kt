package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderApprovalCommand
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderDetailAuditOutcome
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.submitH5Approval
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The approval decision of one detail (batch) on the device that holds the order authority
 * (OrderSyncApprovalActions.approveOrder, LOCAL_AUTHORITY): a detail already terminal answers its
 * stored status as already final. A detail of a backend order (scan source without a terminal sn)
 * is decided by the backend first (PUT detailAudit with the decided detail), whose answer is the
 * status recorded. The decision (PASS keeps the remark, REFUSE stores the reason; auditor and audit
 * time) is written only while the detail is still INIT; then the detail leaves the approval queue,
 * the order is handed to the order sync as changed, and the terminal status is announced to the
 * shop and answered to the terminal that asked.
 */
internal suspend fun OrderSyncTaskService.executeApprovalCommand(
    database: CoreRoomDatabase,
    command: OrderApprovalCommand,
    token: ShopDataScopeToken,
    recoverySource: BackendOrderRecoverySource?,
): OrderDetailAuditOutcome {
    val validate: () -> Unit = {
        recoverySource?.requireCurrent()
        ShopDataScope.requireUnchanged(token)
    }
    validate()
    require(command.shopId == token.shopId) { "审核命令门店不一致 command=$command token=$token" }
    // Refund lines confirmed with the approval have no executor in this build; such a command is
    // refused rather than decided without them.
    check(command.confirmedRefunds.isEmpty()) { "审核命令含退款确认，无法执行 detailId=${command.detailId}" }
    val detail = withContext(Dispatchers.IO) {
        ShopDataScope.withUnchanged(token) { database.orderInfoDetailDao().getById(command.detailId, token.shopId) }
    } ?: throw IllegalArgumentException("审核批次不存在 detailId=${command.detailId}")
    require(detail.orderId == command.orderId) { "审核批次与订单不一致 detail=$detail command=$command" }
    OrderApprovalStatus.fromValue(detail.approveStatus)?.takeIf { it.isTerminal }?.let { stored ->
        return OrderDetailAuditOutcome(stored, true)
    }
    val requested = if (command.approved) OrderApprovalStatus.PASS else OrderApprovalStatus.REFUSE
    val auditTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())
    val decided = decide(detail, requested, command, auditTime)
    val backendApproval = ShopScanConfigSource.fromValue(detail.source) == ShopScanConfigSource.SCAN &&
        detail.sourceSn.isNullOrBlank()
    val outcome = if (backendApproval) {
        withContext(Dispatchers.IO) {
            submitH5Approval(
                validate,
                database,
                command.detailId,
                token.shopId,
                JSON.toJSONString(decided).toRequestBody(CoreRequestBodyFactory.JSON_MEDIA_TYPE),
                token,
                command.approved,
            )
        }
    } else {
        OrderDetailAuditOutcome(requested, false)
    }
    validate()
    val written = withContext(Dispatchers.IO) {
        ShopDataScope.withUnchanged(token) {
            database.runInTransaction(Callable {
                validate()
                val current = database.orderInfoDetailDao().getById(command.detailId, token.shopId)
                if (current == null || OrderApprovalStatus.fromValue(current.approveStatus) != OrderApprovalStatus.INIT) {
                    current
                } else {
                    decide(current, outcome.status, command, auditTime).also(database.orderInfoDetailDao()::insert)
                }
            })
        }
    } ?: throw IllegalStateException("审核批次已删除 detailId=${command.detailId}")
    val finalStatus = requireNotNull(OrderApprovalStatus.fromValue(written.approveStatus)?.takeIf { it.isTerminal }) {
        "审核批次未进入终态 detail=$written"
    }
    OrderApproveQueueManager.remove(command.detailId)
    withContext(Dispatchers.IO) { OrderSyncBridge.notifyOrderChanged(database, token, command.orderId, validate) }
    enqueueApprovalStatusChanged(
        token, command.detailId, command.orderId, finalStatus, database, written.auditName, backendApproval,
        finalStatus.approved, command.reason,
    )
    if (command.sourceSn.isNotBlank() && command.sourceSn != currentLocalSn()) {
        enqueueApprovalResult(
            token, command.sourceSn, finalStatus, command.detailId, database, written.auditName, command.orderId,
            finalStatus.approved, command.reason,
        )
    }
    CoreLogger.i(
        "OrderApproval",
        "审核已执行 detailId=${command.detailId} orderId=${command.orderId} status=$finalStatus " +
            "automatic=${command.automatic} backend=$backendApproval source=${command.sourceSn}",
    )
    return OrderDetailAuditOutcome(finalStatus, outcome.alreadyFinal || finalStatus != outcome.status)
}

/** The detail with the decision written the way the detail's approval statement writes it. */
private fun decide(
    detail: OrderInfoDetailEntity,
    status: OrderApprovalStatus,
    command: OrderApprovalCommand,
    auditTime: String,
): OrderInfoDetailEntity = detail.copy(
    approveStatus = status.name,
    auditName = command.auditorName,
    auditTime = auditTime,
    remark = if (status == OrderApprovalStatus.PASS) detail.remark else command.reason,
)
