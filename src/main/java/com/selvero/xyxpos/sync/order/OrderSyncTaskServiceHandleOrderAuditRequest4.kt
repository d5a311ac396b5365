/*
 * Handles one incoming order audit request for a single detail row. It parses the JSON body and
 * checks that it belongs to the bound shop. The request is dropped, and its relay retired, when
 * the local request snapshot is deleted or the detail already has a non-INIT status. Otherwise it
 * validates the payload, builds an INIT detail entity, and stores the detail and request snapshot
 * in one transaction under the message's master data version. The outcome then either retires the
 * relay or queues the detail for approval. validateSource runs between steps, so a failing check
 * aborts the work.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.Impl23
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderAuditPresentationSnapshot
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.sync.message.BusinessMessage
import kotlinx.coroutines.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun handleOrderAuditRequest4(
    message: BusinessMessage,
    validateSource: () -> Unit,
    initiatorDatabase: CoreRoomDatabase,
    token: ShopDataScopeToken,
    detailId: Long
): Result<Unit> {
    // Cancellation is rethrown untouched so coroutine cancellation still propagates. Other
    // throwables become Result.failure and are logged and rethrown below.
    val result = try {
        // The labelled run lets the early discards use return@body and still end in
        // Result.success.
        run body@{
            val payload = JSON.parseObject(message.body)
            validateSource()
            val detailDao = initiatorDatabase.orderInfoDetailDao()
            val deptId = payload.getLong("deptId")
            // Fails the message when deptId is missing or names another shop, for example deptId 7
            // against token.shopId 8.
            require(deptId != null && deptId == token.shopId) { "审核请求明细店铺与当前绑定不一致" }
            // Deleted snapshots are read too, so a request already removed here is recognised. It
            // is not stored again, and its relay is retired without an order id.
            val tombstone = initiatorDatabase.orderAuditRequestSnapshotDao().getIncludingDeleted(token.shopId, detailId)
            if (tombstone?.isDeleted == true) {
                message.suppressRelayAfterLocalHandling = true
                ShopDataScope.withUnchanged(token) { validateSource() }
                OrderSyncTaskService.retireStaleOrderAuditRequestRelay(initiatorDatabase, token, token.shopId, detailId, null)
                return@body
            }
            val latest = detailDao.getById(detailId, token.shopId)
            validateSource()
            val latestStatus = latest?.approveStatus?.trim()
            // A missing row, a blank status or INIT in any letter case continues. Any other status
            // means the detail was already decided locally.
            if (!latestStatus.isNullOrEmpty() && !latestStatus.equals(OrderApprovalStatus.INIT.name, ignoreCase = true)) {
                message.suppressRelayAfterLocalHandling = true
                OrderSyncTaskService.retireStaleOrderAuditRequestRelay(initiatorDatabase, token, token.shopId, detailId, latest?.orderId)
                CoreLogger.i("OrderSyncTaskService", "审核请求校验前按本地终态舍弃 detailId=$detailId status=${latest?.approveStatus}")
                return@body
            }
            val source = payload.getString("source")
            val backendApproval = payload.getBooleanValue("backendApproval")
            // A zero or negative value counts as absent. Only backend approvals may lack a
            // creation time.
            val incomingApprovalCreatedAtMillis = payload.getLong("approvalCreatedAtMillis")
                ?.takeIf { it > 0L }
            require(backendApproval || incomingApprovalCreatedAtMillis != null) { "审核请求缺少统一创建时刻" }
            // Each display field is trimmed, and a blank value becomes null before the
            // presentation is resolved.
            val incomingPresentation = OrderAuditPresentationSnapshot(
                orderType = payload.getString("displayOrderType")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() },
                tableName = payload.getString("displayTableName")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() },
                takeNo = payload.getString("displayTakeNo")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            )
            val parentOrderId = payload.getLong("orderId")
            if (backendApproval) {
                require(parentOrderId != null && parentOrderId > 0L) { "后台审核请求缺少父订单编号" }
            }
            val presentation = Impl23.resolveOrderAuditPresentation(
                initiatorDatabase,
                parentOrderId,
                detailId,
                token.shopId,
                incomingPresentation
            )
            val approvalCreatedAt = incomingApprovalCreatedAtMillis
                ?.let(CoreTimeManager::formatUtcDateTime)
            val sourceSn = payload.getString("sourceSn")
            // A backend approval is accepted only when the source maps to SCAN.
            require(!backendApproval || ShopScanConfigSource.fromValue(source) == ShopScanConfigSource.SCAN) { "后台审核标记与订单来源不一致" }
            // A backend approval never keeps a visible sourceSn, and a blank one becomes null.
            val visibleSourceSn = sourceSn
                ?.trim()
                ?.takeUnless { backendApproval || it.isBlank() }
            // A missing approveStatus defaults to "INIT". Any other parsed value becomes null and
            // fails the requireNotNull check.
            val approveStatus = KdsStateStore.fromValue(payload.getString("approveStatus") ?: "INIT")
                ?.takeIf { it == OrderApprovalStatus.INIT }
            requireNotNull(approveStatus) { "审核请求状态必须为 INIT" }
            val detail = OrderInfoDetailEntity(
                id = payload.getLongValue("id"),
                orderId = payload.getLong("orderId"),
                source = source,
                lotNum = payload.getInteger("lotNum"),
                lotTime = payload.getString("lotTime"),
                action = payload.getString("action"),
                remark = payload.getString("remark"),
                approveStatus = approveStatus.name,
                auditName = payload.getString("auditName") ?: "",
                auditTime = payload.getString("auditTime"),
                deptId = token.shopId,
                createBy = payload.getString("createBy"),
                // The approval's creation moment is what the detail row keeps as its creation time.
                createTime = approvalCreatedAt,
                updateBy = null,
                updateTime = null,
                sourceSn = visibleSourceSn
            )
            var accepted = false
            var requestNeedsConfirmation = false
            // The flags are set from the Ref values that the stored lambda fills inside the
            // transaction.
            MasterDataVersionStore.withIncomingVersion(initiatorDatabase, token, message.masterDataVersion, validateSource) {
                validateSource()
                // Detail row and request snapshot are stored together (OrderAuditRequestLambda); a
                // detail already decided here is not stored again and needs the relay retired.
                val suppressed = Ref.BooleanRef()
                val written = Ref.BooleanRef()
                val store = OrderAuditRequestLambda(
                    detailDao, detailId, token, message, suppressed, detail, initiatorDatabase,
                    visibleSourceSn, payload, presentation, written
                )
                // runInTransaction commits the detail row and the request snapshot together or not
                // at all.
                initiatorDatabase.runInTransaction(Runnable { store() })
                requestNeedsConfirmation = suppressed.element
                accepted = written.element
            }
            validateSource()
            // Suppression wins over a write. When it is set, the relay is retired and the approval
            // queue is left unchanged.
            if (requestNeedsConfirmation) {
                OrderSyncTaskService.retireStaleOrderAuditRequestRelay(initiatorDatabase, token, token.shopId, detailId, detail.orderId)
            } else if (accepted) {
                // The detail is queued only after a real write, using the order type from the
                // resolved presentation.
                OrderApproveQueueManager.addFromBusinessMessage(initiatorDatabase, detail, token, true, presentation.orderType, validateSource)
                CoreLogger.i("OrderSyncTaskService", "收到审核批次 detailId=$detailId from=${message.sourceSn}")
            }
        }
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
    // Failures are logged with the detail id, token and message before being rethrown.
    result.exceptionOrNull()?.let { error ->
        CoreLogger.e("OrderSyncTaskService", "处理审核请求失败 detailId=$detailId token=$token message=$message", error)
        throw error
    }
    return result
}
