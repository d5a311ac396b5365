package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

object OrderApproveQueueManager {

    // detailId -> OrderInfoDetailEntity
    val queue = ConcurrentHashMap<Long, OrderInfoDetailEntity>()

    // 已获得可靠完整快照的批次 detailId。
    val reliableSnapshotDetailIds: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap())

    // 当前门店待处理批次。
    val _current = MutableStateFlow<OrderInfoDetailEntity?>(null)
    val _count = MutableStateFlow(0)

    val autoOpenEventStore = AutoOpenEventStore()

    fun normalizeBackendPaymentAuditFactsInCurrentTransaction(
        database: CoreRoomDatabase,
        payments: List<OrderPaymentEntity>,
        tenantDeptId: Long,
        backendOrderId: Long
    ): List<OrderPaymentEntity> {
        // Existing rows are read and then merged, so this must run inside the caller's Room
        // transaction; otherwise it throws IllegalStateException.
        check(database.inTransaction()) { "后台支付首次确认裁决必须在 Core Room 事务内" }
        // Null ids are dropped only for this single batch lookup; the mapping below still rejects
        // any payment with a null or non-positive id.
        val ids = payments.mapNotNull { it.id }.distinct()
        val existingById: Map<Long?, OrderPaymentEntity> = if (ids.isEmpty()) {
            emptyMap()
        } else {
            database.orderPaymentDao().getByIds(tenantDeptId, ids).associateBy { it.id }
        }
        return payments.map { payment ->
            val paymentId = payment.id?.takeIf { it > 0L }
                ?: throw IllegalArgumentException("后台支付缺少有效主键")
            requireNotNull(PayStatus.fromValue(payment.payStatus)) { "后台支付状态无效 paymentId=$paymentId" }
            val existing = existingById[paymentId]
            val incomingId = payment.id
            // Only a stored terminal status triggers adoption; a missing or non-terminal stored
            // row lets the incoming payment pass through as is.
            val terminalStatus = existing?.let { PayStatus.fromValue(it.payStatus) }?.takeIf { it.isTerminal() }
            // 已落库终态支付：身份必须一致，只在状态可接受时合并后台审计字段，否则保留本地记录。
            val adopted = if (existing != null && terminalStatus != null) {
                require(tenantDeptId > 0L && backendOrderId > 0L && incomingId != null && incomingId > 0L)
                require(
                    existing.id == incomingId &&
                        existing.orderId == backendOrderId &&
                        payment.orderId == backendOrderId &&
                        existing.deptId == tenantDeptId &&
                        payment.deptId == tenantDeptId
                ) { "已落库支付与后台支付身份冲突" }
                val incomingStatus = PayStatus.fromValue(payment.payStatus)
                // An incoming UNPAID never overwrites a terminal row, and a reversed row only
                // accepts the identical status; every other case keeps the stored record.
                if (incomingStatus != PayStatus.UNPAID && (!terminalStatus.isReversed() || incomingStatus == terminalStatus)) {
                    mergeStaffIdentity(
                        payment.copy(
                            payTime = payment.payTime?.takeIf { it.isNotBlank() } ?: existing.payTime,
                            createBy = existing.createBy?.takeIf { it.isNotBlank() } ?: payment.createBy,
                            updateBy = payment.updateBy,
                            vipMemId = payment.vipMemId ?: existing.vipMemId,
                            source = existing.source?.takeIf { it.isNotBlank() } ?: payment.source
                        ),
                        existing
                    )
                } else {
                    existing
                }
            } else {
                null
            }
            val merged = adopted ?: payment
            // A local confirmation from a different backend order is ignored.
            val confirmation = CompletedPaymentLocalConfirmation.load(database, tenantDeptId, paymentId)
                ?.takeIf { it.orderId == backendOrderId }
            var result = OrderRemoteSnapshotItems.mergePaymentLocalFields(merged, existing)
            if (confirmation != null) {
                // 本地完成确认记录的收款员身份优先于后台快照。
                val actor = parseStaffActor(confirmation.actor)
                if (actor != null) {
                    // The actor's non-blank name is used first; otherwise the existing name is
                    // kept only if it belongs to the same staffId, else the name becomes null.
                    val staffName = actor.staffName.takeIf { it.isNotBlank() }
                        ?: result.collectionStaffName.takeIf { result.collectionStaffId == actor.staffId }
                    result = result.copy(
                        collectionStaffId = actor.staffId,
                        collectionStaffName = staffName,
                        collectionSourceSn = actor.sourceSn
                    )
                }
            }
            result
        }
    }

    fun parseBackendPayments(array: JSONArray, backendOrderId: Long, tenantDeptId: Long): List<OrderPaymentEntity> =
        (0 until array.size).map { index ->
            val item = array.getJSONObject(index)
                ?: throw IllegalArgumentException("后台完整订单支付结构无效 index=$index")
            // A missing or non-positive id fails the whole array, and a null orderId or deptId
            // fails the ownership check below.
            val paymentId = item.getLong("id")?.takeIf { it > 0L }
                ?: throw IllegalArgumentException("后台完整订单支付缺少有效主键 index=$index")
            require(item.getLong("orderId") == backendOrderId && item.getLong("deptId") == tenantDeptId) {
                "后台完整订单支付父子或店铺归属不完整 paymentId=$paymentId"
            }
            OrderPaymentEntity(
                paymentId,
                backendOrderId,
                item.getString("payNo"),
                item.getString("payStatus"),
                item.getBigDecimal("totalAmount"),
                item.getString("payType"),
                item.getString("channelType"),
                item.getString("qrCode"),
                CoreTimeManager.utcDateTimeToStorage(item.getString("payTime")),
                CoreTimeManager.utcDateTimeToStorage(item.getString("expireTime")),
                item.getString("remark"),
                tenantDeptId,
                item.getString("createBy"),
                CoreTimeManager.utcDateTimeToStorage(item.getString("createTime")),
                item.getString("updateBy"),
                CoreTimeManager.utcDateTimeToStorage(item.getString("updateTime")),
                item.getString("payTypeName"),
                item.getString("paySource"),
                item.getLong("vipMemId"),
                item.getString("source"),
                item.getBigDecimal("feeRate"),
                item.getBigDecimal("feeAmount"),
                item.getString("routingType"),
                item.getLong("targetId"),
                item.getLong("handoverId")
            )
        }

    /**
     * Throws until prepare(context) has supplied the application context.
     */
    fun readConfiguredReceiveSources(tenantDeptId: Long) = OrderReceiveSourcePreferenceStore.read(
        CoreDatabaseManager.applicationContext
            ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)"),
        tenantDeptId
    ).sources

    suspend fun refreshBackendOrderFacts(
        database: CoreRoomDatabase,
        tenantDeptId: Long,
        source: BackendOrderRecoverySource,
        refreshOrder: Boolean,
        refreshPayments: Boolean
    ) = withContext(Dispatchers.IO) {
        BackendOrderFactsRefresher.refresh(source, database, tenantDeptId, refreshOrder, refreshPayments)
    }

    fun refreshCurrentAndCount() {
        // The queue can hold other shops' batches, so the count and current only cover the current
        // shop.
        val list = queue.values.filter { isCurrentShopDetail(it) }
        _count.value = list.size
        if (list.isEmpty()) {
            // With nothing pending, any queued auto-open event is cleared under the store's lock.
            synchronized(autoOpenEventStore) {
                autoOpenEventStore.pendingEvent.value = null
            }
        }
        val existing = _current.value
        // Keeps the current selection stable while it is still pending; otherwise it moves to the
        // first entry, or null.
        if (existing?.id != null && list.any { it.id == existing.id }) return
        _current.value = list.firstOrNull()
    }

    fun remove(detailId: Long) {
        // All three stores are cleared before the refresh so that the count and current exclude
        // this batch.
        queue.remove(detailId)
        reliableSnapshotDetailIds.remove(detailId)
        autoOpenEventStore.remove(detailId)
        refreshCurrentAndCount()
        CoreLogger.i("ApproveQueue", "移除审核批次 detailId=$detailId 剩余=${queue.size}")
    }

    fun requireBackendProjectionAuthorityCurrent(
        token: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority,
        source: BackendOrderRecoverySource?
    ) {
        // Called outside the try so that its failure is not rewrapped.
        source?.requireCurrent()
        try {
            requireCurrentBackendProjectionAuthority(token, authority)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw BackendProjectionIgnoredException("BACKEND_PROJECTION_LEADER_FENCE_LOST", e)
        }
    }

}
