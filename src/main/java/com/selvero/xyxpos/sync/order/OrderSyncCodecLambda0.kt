/*
 * Dispatches on a fixed id to one of many small conversions. These include reading order-process
 * persistence rows from JSON into entities, pulling key tuples out of those entities, projecting
 * sync peers and profiles, releasing a sync manager's shared state, and building SQL fragments.
 * Each branch casts its argument to the type it expects, so an argument of another type throws
 * ClassCastException. Rows in branches 1–3 are read through the OrderProcessPersistenceSyncCodec
 * readers, and their require checks throw IllegalArgumentException on bad values.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.HandlerCompat
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry.Registration
import com.selvero.xyxpos.core.data.order.OrderBackendAcknowledgementEntity
import com.selvero.xyxpos.core.data.order.OrderProcessOrderLinkEntity
import com.selvero.xyxpos.core.data.order.OrderProcessUploadBoundaryEntity
import com.selvero.xyxpos.core.data.order.OrderProcessUploadTaskEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.LanDiscoveryResponder
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.order.OrderProcessPersistenceSyncCodec.nonNegativeLong
import com.selvero.xyxpos.sync.order.OrderProcessPersistenceSyncCodec.optionalText
import com.selvero.xyxpos.sync.order.OrderProcessPersistenceSyncCodec.positiveLong
import com.selvero.xyxpos.sync.order.OrderProcessPersistenceSyncCodec.requiredText
import com.selvero.xyxpos.sync.recovery.DatabaseBootstrapExchange

/**
 * 订单同步模块中按编号分派的函数实现。
 */
class OrderSyncCodecLambda0(val id: Int) : Function1<Any?, Any?> {
    /**
     * The id is fixed at construction, and any id outside 0–28 falls into the else branch.
     */
    override fun invoke(p1: Any?): Any? = when (id) {
        // Branch 0 decodes the content, checks its command id and converts it to a bundle, then
        // discards the bundle and returns Unit, so its only effects are whatever these steps do or
        // throw.
        0 -> (p1 as String).let { content ->
            val envelope = OrderSyncCodec.decode(content)
            OrderSyncCodec.requireCommandId(content, envelope)
            with(OrderSyncCodec) { envelope.toBundle() }
            Unit
        }
        // dependenciesConfirmed must already be a JSON Boolean, so a string such as "true" is
        // rejected like a missing value.
        1 -> (p1 as JSONObject).let { row ->
            OrderProcessUploadBoundaryEntity(
                deptId = positiveLong(row, "deptId"),
                boundaryId = requiredText(row, "boundaryId"),
                boundaryType = requiredText(row, "boundaryType").also {
                    // Only these four boundary types are accepted, and any other string fails the
                    // row.
                    require(it in setOf("SETTLE", "CANCEL_ORDER", "RETURN_ORDER", "DESK_CLOSED")) {
                        "Order process boundary type is invalid"
                    }
                },
                requiredOrderRevisionsJson = requiredText(row, "requiredOrderRevisionsJson"),
                processIdsJson = requiredText(row, "processIdsJson"),
                businessReceipt = requiredText(row, "businessReceipt"),
                ownerSn = requiredText(row, "ownerSn"),
                createdAtMillis = nonNegativeLong(row, "createdAtMillis"),
                dependenciesConfirmed = row["dependenciesConfirmed"] as? Boolean
                    ?: throw IllegalArgumentException(
                        "Order process persistence dependenciesConfirmed is not a boolean"
                    ),
            )
        }
        // orderId, recordId and acknowledgedAtMillis may be JSON null and become null, while
        // present values go through the same positive or non-negative readers as the required
        // fields.
        2 -> (p1 as JSONObject).let { row ->
            OrderProcessUploadTaskEntity(
                deptId = positiveLong(row, "deptId"),
                processId = positiveLong(row, "processId"),
                orderId = if (row["orderId"] == null) null else positiveLong(row, "orderId"),
                recordId = if (row["recordId"] == null) null else positiveLong(row, "recordId"),
                ownerSn = optionalText(row, "ownerSn"),
                state = requiredText(row, "state").also {
                    require(it in OrderProcessPersistenceSyncCodec.TASK_STATES) {
                        "Order process task state is invalid"
                    }
                },
                transport = requiredText(row, "transport").also {
                    // The transport must be exactly "PROCESS".
                    require(it == "PROCESS") {
                        "Order process task transport is invalid"
                    }
                },
                boundaryId = optionalText(row, "boundaryId"),
                boundaryType = optionalText(row, "boundaryType"),
                requestPayload = optionalText(row, "requestPayload"),
                requestDigest = optionalText(row, "requestDigest"),
                attemptCount = nonNegativeLong(row, "attemptCount").also {
                    // The count is read as a Long and narrowed to Int, and this bound stops toInt
                    // from wrapping; for example, 2147483648 would otherwise turn negative.
                    require(it <= Int.MAX_VALUE.toLong()) { "Order process attempt count is invalid" }
                }.toInt(),
                nextAttemptAtMillis = nonNegativeLong(row, "nextAttemptAtMillis"),
                leaseToken = optionalText(row, "leaseToken"),
                leaseUntilMillis = nonNegativeLong(row, "leaseUntilMillis"),
                lastError = optionalText(row, "lastError"),
                createdAtMillis = nonNegativeLong(row, "createdAtMillis"),
                updatedAtMillis = nonNegativeLong(row, "updatedAtMillis"),
                acknowledgedAtMillis = if (row["acknowledgedAtMillis"] == null) null else {
                    nonNegativeLong(row, "acknowledgedAtMillis")
                },
            ).also {
                // The payload and digest must be both present or both absent, so a row with only
                // one of them is rejected.
                require((it.requestPayload == null) == (it.requestDigest == null)) {
                    "Order process frozen request is incomplete"
                }
            }
        }
        // The arguments are positional: deptId and orderId use the positive reader, and revision
        // and confirmedAtMillis use the non-negative reader.
        3 -> (p1 as JSONObject).let { row ->
            OrderBackendAcknowledgementEntity(
                positiveLong(row, "deptId"),
                positiveLong(row, "orderId"),
                nonNegativeLong(row, "revision"),
                nonNegativeLong(row, "confirmedAtMillis"),
            )
        }
        // Branches 4–7 map each entity to its deptId-scoped key tuple.
        4 -> (p1 as OrderProcessOrderLinkEntity).run { Triple(deptId, processId, orderId) }
        5 -> (p1 as OrderProcessUploadBoundaryEntity).run { Pair(deptId, boundaryId) }
        6 -> (p1 as OrderProcessUploadTaskEntity).run { Pair(deptId, processId) }
        7 -> (p1 as OrderBackendAcknowledgementEntity).run { Pair(deptId, orderId) }
        // The JSONObject is turned back into text because decodeState takes a string.
        8 -> HandlerCompat.decodeState((p1 as JSONObject).toJSONString())
        // Yields twice the payload length, or 0 when the payload is null; for example, 10
        // characters give 20.
        9 -> ((p1 as OrderSyncTaskService.FrozenOrderSyncIntent).payloadJson?.length ?: 0) * 2
        10 -> {
            // 释放同步管理器持有的库存权威、探测状态、路由与传输资源
            val manager = p1 as MasterSlaveSyncManager
            val ownerToken = manager.inventoryAuthorityOwnerToken
            // The blank check and the owner comparison run under the registry lock, and the
            // registration is replaced only when this manager still owns it, so another owner's
            // registration is left in place.
            synchronized(GoodsInventoryWriteAuthorityRegistry) {
                require(ownerToken.isNotBlank()) { "库存权威 provider ownerToken 不能为空" }
                if (GoodsInventoryWriteAuthorityRegistry.registration.ownerToken == ownerToken) {
                    GoodsInventoryWriteAuthorityRegistry.registration =
                        Registration("unavailable") { error("authority_provider_released") }
                }
            }
            manager.localConfig = null
            manager.listener = null
            manager.latestRoleDecision = null
            manager.lastNotifiedRoleDecisionKey = ""
            manager.discoveredPeers = emptyMap()
            manager.devicePresenceAt.clear()
            val failureLog = manager.devicePresenceFailureLog
            // The log stays locked while each remaining state is logged once with one shared
            // timestamp and then cleared.
            synchronized(failureLog) {
                val now = failureLog.clock()
                for (state in failureLog.states.values) {
                    failureLog.logger(state.describe(now, "探测管理器结束"))
                }
                failureLog.states.clear()
            }
            manager.knownPeers = emptyMap()
            val routes = manager.peerConnectionRoutes
            // Each collection is cleared under the lock the manager uses for it.
            synchronized(routes) { routes.map.clear() }
            manager.discoveryScanSchedule.delegate = null
            synchronized(manager.peerActivityLock) {
                manager.lastMissingPeerWarningAtBySn.clear()
                manager.lastDirectDiscoveryAtBySn.clear()
            }
            val limiter = manager.sendFailureLogLimiter
            synchronized(limiter.lock) { limiter.states.clear() }
            // The discovery listener is detached before the transport is closed.
            manager.transport.setPeerDiscoveredListener(null)
            manager.transport.close()
            CoreLogger.i("MasterSlaveSyncManager", "release sync manager")
            Unit
        }
        11 -> {
            (p1 as LanDiscoveryResponder).close()
            Unit
        }
        // Returns the lease id only when the service's manager is bound to this token's shop and
        // generation and its role coordinator token names the same shop, and null otherwise.
        12 -> (p1 as ShopDataScopeToken).run {
            val syncManager = OrderSyncTaskService.syncManager
            syncManager.takeIf {
                OrderSyncTaskService.syncManagerShopId == shopId &&
                    OrderSyncTaskService.syncManagerBindingGeneration == generation
            }?.currentRoleCoordinatorToken()?.takeIf {
                it.shopId == shopId
            }?.leaseId
        }
        // Branches 13–16 take the first component, and only 13 and 15 cast it to
        // ShopDataScopeToken.
        13 -> (p1 as Pair<*, *>).first as ShopDataScopeToken
        14 -> (p1 as Triple<*, *, *>).first
        15 -> (p1 as Pair<*, *>).first as ShopDataScopeToken
        16 -> (p1 as Triple<*, *, *>).first
        17 -> (p1 as SyncPeer).profile
        18 -> (p1 as SyncDeviceProfile).sn
        19 -> (p1 as SyncPeer).run { "${profile.sn}/${profile.isHost}/${location.address}:${location.port}" }
        20 -> (p1 as SyncPeer).run { "${profile.sn}/${profile.isHost}/${location.address}:${location.port}" }
        21 -> (p1 as SyncPeer).profile.sn
        22 -> {
            // Logs the exception under the TableClearSettings tag and returns Unit.
            CoreLogger.e("TableClearSettings", "配置已保存，可靠通知责任保留", p1 as Exception)
            Unit
        }
        23 -> (p1 as String).trim()
        // True when the prepared entry is more than 600000 ms old; an entry created 700000 ms ago
        // gives true, and one created exactly 600000 ms ago gives false.
        24 -> System.currentTimeMillis() -
            ((p1 as Map.Entry<*, *>).value as DatabaseBootstrapExchange.Prepared).createdAt > 600_000L
        25 -> System.currentTimeMillis() -
            ((p1 as Map.Entry<*, *>).value as DatabaseBootstrapExchange.Prepared).createdAt > 600_000L
        // Builds a change test for one column; in SQLite, IS NOT also counts a switch between NULL
        // and a value as a change.
        26 -> (p1 as String).let { "OLD.`$it` IS NOT NEW.`$it`" }
        // Wraps the pair's second component in backticks as an identifier.
        27 -> "`${(p1 as Pair<*, *>).second}`"
        // Builds a GLOB match on the `key` column, with the string placed inside single quotes.
        28 -> "`key` GLOB '${p1 as String}'"
        else -> "'${(p1 as String).replace("'", "''")}'"
    }
}
