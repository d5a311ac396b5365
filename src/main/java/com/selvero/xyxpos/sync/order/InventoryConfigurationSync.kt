/*
 * Runs an inventory-count configuration round trip between this device and a leader device over
 * business messages. `request` registers a deferred in the shared `awaiting` map under a random
 * request id, sends the request, and suspends until that deferred is completed with a reply. It
 * then re-checks that the origin is still valid, applies the returned snapshot locally, and
 * returns the leader's changed count. `handleRequest` is the receiving side: it applies the
 * counts, reads back the affected rows, and replies to the sender. Cancellation is always
 * rethrown, while other failures are logged and either reported in the reply or collected and
 * thrown.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializeConfig
import com.selvero.xyxpos.core.data.goods.GoodsInventoryChangedSyncPayload
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.goods.GoodsInventorySetRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.goods.toChangedItem
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.sync.SyncIsolatedRecordsException
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessage
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import com.selvero.xyxpos.sync.order.syncInt
import com.selvero.xyxpos.sync.order.syncBoolean

object InventoryConfigurationSync {
    suspend fun request(
        requests: List<GoodsInventorySetRequest>,
        clearOnly: Boolean,
        origin: InventoryConfigurationOrigin,
        sendToLeader: suspend (BusinessMessageType, String, String, String) -> Unit
    ): Int {
        // These four checks run before sending, again after the reply arrives, and inside the
        // apply callback, so a cancelled job, stale request, shop switch or lost coordinator
        // authority during the wait stops the work.
        origin.execution.ensureActive()
        origin.request.requireCurrent()
        ShopDataScope.requireUnchanged(origin.request.token)
        origin.request.manager.requireValidatedRoleCoordinatorAuthority(
            origin.fence,
            origin.authority.leaderSn
        )
        val token = origin.request.token
        val expectedShopId = token.shopId
        // A request must leave deptId null or name the token's shop; a mismatch throws
        // IllegalArgumentException before anything is registered or sent.
        requests.forEach { request ->
            require(request.deptId == null || request.deptId == expectedShopId)
        }
        val requestId = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<ReceivedResult>()
        val awaiting = Awaiting(origin = origin, result = deferred)
        // The entry is registered before sending so that a fast reply can find it. The finally
        // block removes it with remove(key, value), which deletes it only while it still maps to
        // this Awaiting.
        this.awaiting[requestId] = awaiting
        return try {
            // The 30-second limit covers both the send and the wait. A null result means it
            // expired and becomes a SocketTimeoutException.
            val response = withTimeoutOrNull(30_000L) {
                val requestJson = JSONObject()
                requestJson.put("requestId", requestId)
                requestJson.put("shopId", token.shopId)
                requestJson.put("clearOnly", clearOnly)
                // Requests are serialized as JSON objects, and handleRequest reads their fields
                // back by name, so field names must stay in step on both sides.
                requestJson.put("requests", JSON.toJSON(requests, SerializeConfig.globalInstance))
                sendToLeader(
                    BusinessMessageType.INVENTORY_CONFIGURE_REQUEST,
                    requestJson.toJSONString(),
                    origin.authority.leaderSn,
                    requestId
                )
                awaiting.result.await()
            } ?: throw SocketTimeoutException(
                "inventory configuration request timed out requestId=$requestId"
            )
            val authority = origin.authority
            origin.execution.ensureActive()
            origin.request.requireCurrent()
            ShopDataScope.requireUnchanged(origin.request.token)
            origin.request.manager.requireValidatedRoleCoordinatorAuthority(
                origin.fence,
                authority.leaderSn
            )
            // The body is read twice: here for shopId, success, error and changed, and below by
            // GoodsInventoryChangedSyncPayload.decode for the snapshot items.
            val json = JSON.parseObject(response.body)
            val responseShopId = json.getLongValue("shopId")
            if (responseShopId != expectedShopId) {
                throw IllegalArgumentException("库存配置响应店铺不匹配")
            }
            // The responder's error is held rather than thrown, because the reply carries current
            // items even on failure and those are still applied first.
            val responseError = if (json.getBooleanValue("success")) null else IOException(
                json.getString("error")
            )
            val isolatedErrors = mutableListOf<Exception>()
            try {
                // Decode reports per-item failures through the callback instead of throwing, so
                // good items can still be applied.
                val decodedSnapshot = GoodsInventoryChangedSyncPayload.decode(response.body) { failure ->
                    isolatedErrors += failure
                }
                try {
                    // The callback repeats the validity checks, so applyRemoteSnapshots can stop
                    // if the origin goes stale partway through.
                    GoodsInventoryManager.applyRemoteSnapshots(
                        origin.database,
                        token,
                        response.masterDataVersion,
                        decodedSnapshot.items,
                        decodedSnapshot.schemaVersion,
                        authority
                    ) {
                        origin.execution.ensureActive()
                        origin.request.requireCurrent()
                        ShopDataScope.requireUnchanged(origin.request.token)
                        origin.request.manager.requireValidatedRoleCoordinatorAuthority(
                            origin.fence,
                            origin.authority.leaderSn
                        )
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // An apply failure is collected rather than thrown so that
                    // notifyInventoryChanged still runs for whatever was written.
                    isolatedErrors += e
                }
                OrderSyncBridge.notifyInventoryChanged()
                // For example, with three collected failures the message says count=3, the first
                // failure is the cause and the other two are suppressed.
                if (isolatedErrors.isNotEmpty()) {
                    throw SyncIsolatedRecordsException(
                        "同步存在未完成的独立记录 count=${isolatedErrors.size}",
                        isolatedErrors.first()
                    ).apply {
                        isolatedErrors.drop(1).forEach(this::addSuppressed)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure reported by the responder takes precedence; the local failure is attached to it.
                val failure = responseError?.apply { addSuppressed(e) } ?: e
                CoreLogger.e(
                    "InventoryConfiguration",
                    "库存配置回包应用失败 requestId=$requestId token=$token " +
                        "authority=$authority response=${response.body}",
                    failure
                )
                throw failure
            }
            // A reply that applied cleanly but reported failure throws the responder's IOException
            // here. Otherwise the leader's changed count is returned, and getIntValue yields 0 if
            // it is missing.
            responseError?.let { throw it }
            json.getIntValue("changed")
        } finally {
            this.awaiting.remove(requestId, awaiting)
        }
    }

    /**
     * Validation failures before the try block throw without sending any reply, so the requester
     * only learns of them through its own timeout.
     */
    suspend fun handleRequest(
        message: BusinessMessage,
        requireCurrent: () -> Unit,
        sendToLeader: suspend (BusinessMessageType, String, String, String) -> Unit
    ) {
        val token = requireNotNull(message.receivedShopScopeToken)
        val shopId = token.shopId
        val payload = message.body
        val database = requireNotNull(message.receivedDatabase)
        // The context is captured so that the non-suspending cleanupSchedule lambda can still
        // check for cancellation.
        val coroutineContext = currentCoroutineContext()
        val receivedAtNanos = message.receivedAtNanos
        val messageId = message.messageId
        require(shopId == message.shopId)
        val json = JSON.parseObject(payload)
        val requestId = requireNotNull(json.getString("requestId"))
        require(requestId.isNotBlank())
        require(json.getLongValue("shopId") == shopId)
        // Each item is parsed field by field. An unknown targetType or a missing count throws,
        // getLong keeps a missing deptId as null, and warningOnly defaults to false.
        val globalRequests = json.getJSONArray("requests").map { raw ->
            val item = raw as JSONObject
            GoodsInventorySetRequest(
                targetType = GoodsInventoryTargetType.valueOf(item.getString("targetType")),
                targetId = item.getLongValue("targetId"),
                count = requireNotNull(item.getBigDecimal("count")),
                deptId = item.getLong("deptId"),
                specId = item.getLongValue("specId"),
                isSpec = item.getBooleanValue("isSpec"),
                goodsName = item.getString("goodsName"),
                specName = item.getString("specName"),
                mode = item.getString("mode"),
                dailyLimit = item.getBigDecimal("dailyLimit"),
                remainToday = item.getBigDecimal("remainToday"),
                replacePeriodConfig = item.getBooleanValue("replacePeriodConfig"),
                warningEnabled = item.syncBoolean("warningEnabled"),
                warningPercent = item.syncInt("warningPercent"),
                warningOnly = item.syncBoolean("warningOnly") ?: false
            )
        }
        require(globalRequests.isNotEmpty())
        require(globalRequests.all { request -> request.deptId == null || request.deptId == shopId })
        val response = JSONObject()
        response.put("requestId", requestId)
        response.put("shopId", shopId)
        response.put("schemaVersion", 4)
        response.put("trigger", "inventory_configure_result")
        try {
            // From here on, any non-cancellation failure, including a stale request or a queue
            // timeout, becomes a reply with success false.
            requireCurrent()
            // Requests that waited too long in the local queue are rejected.
            require(System.nanoTime() - receivedAtNanos < TimeUnit.SECONDS.toNanos(30L)) {
                "临时配置请求本机排队已超时 requestId=$messageId"
            }
            ShopDataScope.requireUnchanged(token)
            // Passed to setCountsTraced as a check hook, so the write can abort if the job is
            // cancelled or the shop scope changes.
            val cleanupSchedule: () -> Unit = {
                coroutineContext.ensureActive()
                requireCurrent()
                ShopDataScope.requireUnchanged(token)
            }
            // clearOnly is passed straight through to setCountsTraced.
            val clearOnly = json.getBooleanValue("clearOnly")
            val changed = GoodsInventoryManager.setCountsTraced(
                globalRequests,
                clearOnly,
                token,
                database,
                cleanupSchedule
            )
            // success and changed are set only after setCountsTraced returns without throwing.
            response.put("success", true)
            response.put("changed", changed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e(
                "InventoryConfiguration",
                "库存配置失败 source=${message.sourceSn} request=$payload",
                e
            )
            // The error text may be null, and the requester then builds its IOException from that
            // null.
            response.put("success", false)
            response.put("error", e.message)
        }
        // This check is outside the try, so a scope change at this point throws and no reply is
        // sent at all.
        ShopDataScope.requireUnchanged(token)
        // The DAO query filters on distinct types and ids separately, so it can return extra rows.
        // For example, requests (A,1,0) and (B,2,0) also match rows (A,2,…) and (B,1,…), and this
        // key set drops those.
        val changedKeys = globalRequests.map { request ->
            Triple(request.targetType.value, request.targetId, request.specId)
        }.toSet()
        coroutineContext.ensureActive()
        val items = database.goodsInventoryDao()
            .getByTargets(
                shopId,
                globalRequests.map { request -> request.targetType.value }.distinct(),
                globalRequests.map { request -> request.targetId }.distinct()
            )
            .filter { item -> Triple(item.targetType, item.targetId, item.specId) in changedKeys }
            .map(GoodsInventoryEntity::toChangedItem)
        // Items are included whether or not the configuration succeeded, so the requester always
        // receives the current stored state.
        response.put("items", JSON.toJSON(items, SerializeConfig.globalInstance))
        // The change report is dispatched whether or not setCountsTraced succeeded.
        GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(
            database,
            token,
            "inventory_configure"
        )
        // A failure to send is only logged, so in that case the requester waits until its own
        // timeout.
        try {
            sendToLeader(
                BusinessMessageType.INVENTORY_CONFIGURE_RESULT,
                response.toJSONString(),
                message.sourceSn,
                requestId
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e(
                "InventoryConfiguration",
                "库存配置回包发送失败 source=${message.sourceSn} response=$response",
                e
            )
        }
    }

    /**
     * Pairs the origin that request re-validates against with the deferred that the reply
     * completes.
     */
    data class Awaiting(
        val origin: InventoryConfigurationOrigin,
        val result: CompletableDeferred<ReceivedResult>
    )

    /**
     * The reply body together with the master-data version that request passes to
     * applyRemoteSnapshots.
     */
    data class ReceivedResult(val body: String, val masterDataVersion: Long)

    /**
     * Pending requests keyed by request id and shared across concurrent calls. An entry lives only
     * from registration until request's finally block runs.
     */
    val awaiting = ConcurrentHashMap<String, Awaiting>()
}
