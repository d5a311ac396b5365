package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.goods.GoodsInventoryMode
import com.selvero.xyxpos.core.data.goods.GoodsStatusSyncLambda5
import com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity
import com.selvero.xyxpos.core.data.member.Trace
import com.selvero.xyxpos.core.data.member.insertRechargeFact
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettings
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.data.shop.ShopTableClearSettingsSnapshot
import com.selvero.xyxpos.core.data.staff.StaffLoginMessageCodec
import com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.log.CoreFlowTraceLambda1
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessage
import java.util.concurrent.Callable
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The steps OrderSyncMessageHandler hands its messages to (GOODS_CHANGED, MEMBER_RECHARGE_CHANGED,
// the staff-session removal, the member-handover settings exchange, a peer seen online by the master,
// MANUAL_STORE_SYNC_RESULT, ORDER_AUDIT_STATUS_CHANGED).

/**
 * A replica applies the goods on/off-sale receipts the master published, each in its own
 * transaction under the snapshot version it came with; receipts already accepted at that version
 * are skipped (GoodsStatusSyncLambda5 kind 0).
 */
internal suspend fun OrderSyncTaskService.handleGoodsChanged(message: BusinessMessage) {
    val token = requireNotNull(message.receivedShopScopeToken)
    val database = requireNotNull(message.receivedDatabase)
    require(message.shopId == token.shopId) { "商品上下架通知门店不匹配" }
    val payload = GoodsInventoryMode.decode(message.body) { raw, error ->
        CoreLogger.e("GoodsStatus", "上下架通知条目无效 source=${message.sourceSn} raw=$raw", error)
    }
    require(payload.shopId == token.shopId) { "商品上下架通知正文门店不匹配" }
    val version = requireNotNull(payload.snapshotVersion) { "商品上下架通知缺少快照版本" }
    withContext(Dispatchers.IO) {
        payload.items.forEach { item ->
            ShopDataScope.requireUnchanged(token)
            database.runInTransaction(GoodsStatusSyncLambda5(item, token, version, database))
        }
    }
}

/**
 * A replica records the member recharge the master published (keyed "member_recharge_<id>"); a
 * record already stored under the id stays the source of truth.
 */
internal suspend fun OrderSyncTaskService.handleMemberRechargeChanged(message: BusinessMessage) {
    val token = requireNotNull(message.receivedShopScopeToken)
    val database = requireNotNull(message.receivedDatabase)
    require(message.shopId == token.shopId) { "会员充值通知门店不匹配" }
    val recharge = Trace.decode(message.body)
    require(recharge.shopId == token.shopId) { "会员充值通知正文门店不匹配" }
    require(message.businessKey == null || message.businessKey == "member_recharge_${recharge.id}") {
        "会员充值通知业务键不匹配 key=${message.businessKey}"
    }
    val entity = MemberRechargeRecordEntity(
        recharge.id,
        recharge.shopId,
        recharge.memberId,
        recharge.staffId,
        recharge.staffName,
        recharge.amount,
        recharge.payTypeCode,
        recharge.payTypeName,
        recharge.paymentMethodId,
        recharge.payChannelId,
        recharge.payNo,
        recharge.createTime,
        recharge.handoverId,
    )
    withContext(Dispatchers.IO) {
        database.runInTransaction(Callable {
            ShopDataScope.requireUnchanged(token)
            database.insertRechargeFact(entity, token)
        })
    }
}

/** Removes the staff login sessions a peer reported as ended; a malformed notice is dropped. */
internal suspend fun OrderSyncTaskService.handleStaffSessionRemove(message: BusinessMessage) {
    val token = requireNotNull(message.receivedShopScopeToken)
    val database = requireNotNull(message.receivedDatabase)
    require(message.shopId == token.shopId) { "员工会话移除通知门店不匹配" }
    val payload = StaffLoginMessageCodec.decodeRemove(message.body) ?: return
    withContext(Dispatchers.IO) {
        StaffLoginSessionRegistry.removeForDevicePurpose(database, token, payload)
    }
}

/**
 * The master stores the member-balance-in-handover choice a peer asked for, as the settings page
 * saves its order-flow settings (CoreFlowTraceLambda1 kind 14: settings, version and publication
 * record in one transaction under the leader's lease), then reloads the store.
 */
internal suspend fun OrderSyncTaskService.applyMemberHandoverSettings(
    source: ShopSettingsOrigin,
    message: BusinessMessage,
    included: Boolean,
): ShopTableClearSettingsSnapshot {
    require(message.shopId == source.request.token.shopId) { "交班配置请求门店不匹配" }
    return withContext(Dispatchers.IO) {
        writeOrderFlowSettings(source) { current -> current.copy(includeMemberBalanceInHandover = included) }
    }
}

/** The master's current order-flow settings with their version, as sent back to the requester. */
internal fun OrderSyncTaskService.readMemberHandoverSettingsSnapshot(
    source: ShopSettingsOrigin,
): ShopTableClearSettingsSnapshot = writeOrderFlowSettings(source, null)

/** A null [transform] writes nothing but the version and returns the current settings. */
internal fun writeOrderFlowSettings(
    source: ShopSettingsOrigin,
    transform: ((ShopOrderFlowSettings) -> ShopOrderFlowSettings)?,
): ShopTableClearSettingsSnapshot {
    source.requireCurrent()
    val token = source.request.token
    val written = source.database.runInTransaction(Callable {
        ShopDataScope.requireUnchanged(token)
        source.requireCurrent()
        CoreFlowTraceLambda1(source.database, token, transform, source.fence.leaseId, source.fence.leaderSn, 14).invoke()
    }) as Pair<*, *>
    if (transform != null) {
        ShopOrderFlowSettingsStore.reload()
    }
    source.requireCurrent()
    return written.first as ShopTableClearSettingsSnapshot
}

/**
 * The serving master records a peer whose heartbeat it received as online, with the backend
 * device id the heartbeat reported; the online list it keeps is the one its heartbeats hand to
 * the replicas (authoritativeOnlineSns).
 */
internal fun OrderSyncTaskService.notifyPeerDeviceOnlineIfServingMaster(
    identity: OrderSyncTaskService.PeerBackendDeviceIdentity,
) {
    if (identity.manager.latestRoleDecision?.localProfile?.isHost != true) return
    val context = applicationContext ?: return
    ShopDataScope.withUnchanged(identity.shopToken) {
        CoreDeviceOnlineStore.markOnline(context, identity.deviceSn, identity.backendDeviceId)
    }
}

/**
 * The terminal approval status of a detail, announced to the shop or answered to the terminal
 * that asked (ORDER_AUDIT_STATUS_CHANGED: detailId, orderId, status, detailSnapshot …). A local
 * detail still waiting for its decision takes the decision fields of the snapshot (status, auditor,
 * audit time, remark); a detail already terminal here keeps its own. The detail leaves the approval
 * queue, its stale audit request relay is retired and the order's listeners are told.
 */
internal suspend fun OrderSyncTaskService.handleOrderAuditStatusChanged(message: BusinessMessage) {
    val token = requireNotNull(message.receivedShopScopeToken)
    val database = requireNotNull(message.receivedDatabase)
    require(message.shopId == token.shopId) { "审核终态门店不匹配" }
    val body = JSONObject(message.body)
    val detailId = body.getLong("detailId")
    val orderId = body.getLong("orderId")
    require(detailId > 0L && orderId > 0L) { "审核终态缺少有效 ID" }
    require(message.orderId == null || message.orderId == orderId) { "审核终态订单不一致" }
    val status = requireNotNull(OrderApprovalStatus.fromValue(body.getString("status"))) { "审核终态未知" }
    require(status.isTerminal) { "审核终态无效: $status" }
    val snapshot = com.alibaba.fastjson.JSON.parseObject(body.getString("detailSnapshot"))
    require(
        snapshot.getLong("id") == detailId && snapshot.getLong("orderId") == orderId &&
            snapshot.getLong("deptId") == token.shopId &&
            OrderApprovalStatus.fromValue(snapshot.getString("approveStatus")) == status,
    ) { "审核终态快照不一致 body=$body" }
    val applied = withContext(Dispatchers.IO) {
        val written = ShopDataScope.withUnchanged(token) {
            database.runInTransaction(Callable {
                val local = database.orderInfoDetailDao().getById(detailId, token.shopId)
                if (local == null || local.orderId != orderId ||
                    OrderApprovalStatus.fromValue(local.approveStatus)?.isTerminal == true
                ) {
                    false
                } else {
                    database.orderInfoDetailDao().insert(
                        local.copy(
                            approveStatus = status.name,
                            auditName = snapshot.getString("auditName"),
                            auditTime = snapshot.getString("auditTime"),
                            remark = snapshot.getString("remark"),
                        ),
                    )
                    true
                }
            })
        }
        retireStaleOrderAuditRequestRelay(database, token, token.shopId, detailId, orderId)
        written
    }
    ShopDataScope.requireUnchanged(token)
    OrderApproveQueueManager.remove(detailId)
    if (applied) {
        OrderSyncBridge.notifyRemoteOrderImported(orderId, token.shopId)
    }
    CoreLogger.i(
        "OrderSyncTaskService",
        "审核终态已接收 source=${message.sourceSn} detailId=$detailId status=$status applied=$applied",
    )
}
