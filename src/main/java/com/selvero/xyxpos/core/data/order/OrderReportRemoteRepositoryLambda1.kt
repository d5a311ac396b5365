/*
 * Submits one order's locally stored snapshot to the backend as an order report and returns the
 * sync result, running the whole sequence inside the execution gate's withLifecycle block. Before
 * building anything it returns SYNCED early when the order has an acknowledged void bundle,
 * checking both before and after queued offline mutations are flushed, or when a backend
 * acknowledgement matches the order's current revision. Otherwise it gathers the order's
 * shop-filtered rows into an OrderSyncBundle, builds and validates a request, serializes it with
 * fastjson and blocks on the submit call. The parsed response then either triggers conflict
 * recovery or has its acknowledgement persisted, and the shop scope token is re-checked at the
 * start and around the network call.
 */
package com.selvero.xyxpos.core.data.order


import com.selvero.xyxpos.core.network.blockingGetNetwork
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializeConfig
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.db.CoreDatabaseMigrations
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory

import java.util.concurrent.TimeUnit

import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Packages the database, target order, shop scope token and an optional recovery source as a
 * no-argument function that yields an OrderReportSubmitResult; source is read only when the
 * backend answers CONFLICT.
 */
internal class OrderReportRemoteRepositoryLambda1(
    private val database: CoreRoomDatabase,
    private val orderId: Long,
    private val token: ShopDataScopeToken,
    private val source: BackendOrderRecoverySource?,
) : () -> OrderReportSubmitResult {
    override fun invoke(): OrderReportSubmitResult {
        val executionGate = ConfirmedLocalMutation.executionGate
        return executionGate.withLifecycle {
            ShopDataScope.requireUnchanged(token)
            // loadVoidBundles returns a map keyed by order id, so a missing key gives null and the
            // void shortcut is skipped.
            val bundle = database.orderProcessPersistenceDao().loadVoidBundles(token.shopId, listOf(orderId))[orderId]
            if (bundle != null) {
                val backendConfirmed = bundle.processPersistence.backendAcknowledgements.isNotEmpty()
                CoreLogger.i("OrderReport", "VOID already deleted locally shopId=${token.shopId} orderId=$orderId backendConfirmed=$backendConfirmed")
                // A void bundle with no backend acknowledgements is only logged and falls through
                // to the normal report path; with at least one acknowledgement no request is sent.
                if (backendConfirmed) {
                    return@withLifecycle OrderReportSubmitResult(
                        orderSn = bundle.order.orderSn.orEmpty(),
                        result = OrderReportSyncResult.SYNCED,
                        message = "",
                    )
                }
            }
            ConfirmedLocalMutation.requireNoPendingOrderReport(database, token.shopId, orderId)
            // The flush runs before the snapshot is read, so the report is built from the state
            // left after queued mutations for this order were sent.
            OfflineMutationRequestQueue.flushBefore(database, token, targetOrderId = orderId)
            // Check again once the queued mutations have been flushed.
            database.orderProcessPersistenceDao().loadVoidBundles(token.shopId, listOf(orderId))[orderId]?.takeIf {
                it.processPersistence.backendAcknowledgements.isNotEmpty()
            }?.let {
                return@withLifecycle OrderReportSubmitResult(
                    orderSn = it.order.orderSn.orEmpty(),
                    result = OrderReportSyncResult.SYNCED,
                    message = "",
                )
            }
            // An order not found for this shop returns CONFLICT with an empty orderSn instead of
            // throwing, and no recovery is requested for this case even when source is set.
            database.orderInfoDao().getByIdForShop(orderId, token.shopId) ?: run {
                CoreLogger.w("OrderReport", "skip unscoped order report orderId=$orderId currentShop=${token.shopId}")
                return@withLifecycle OrderReportSubmitResult(
                    orderSn = "",
                    result = OrderReportSyncResult.CONFLICT,
                    message = "订单不存在或不属于当前店铺，已停止自动上报",
                )
            }
            val order = database.orderInfoDao().getByIdForShop(orderId, token.shopId)
            // singleOrNull yields null for zero or for several acknowledgement rows, so either
            // case falls through to a fresh submit.
            val acknowledgement = database.orderProcessPersistenceDao()
                .getBackendAcknowledgements(token.shopId, listOf(orderId))
                .singleOrNull()
            // The order's revision is widened to Long for the comparison; for example an
            // acknowledgement at revision 7 and an order at revision 7 means this snapshot was
            // already accepted, so only the stored revision is refreshed.
            if (order != null && acknowledgement != null && acknowledgement.revision == order.revision?.toLong()) {
                CoreDatabaseMigrations.run(database, token) { database.refreshOrderRevision(orderId, token) }
                return@withLifecycle OrderReportSubmitResult(
                    orderSn = order.orderSn.orEmpty(),
                    result = OrderReportSyncResult.SYNCED,
                    message = "",
                )
            }
            // Read before submission so the pre-sync value can be passed as original to
            // upsertOrderFlowConfigFromSync after a SYNCED response.
            val orderFlowConfig = database.orderFlowConfigDao().getById(orderId)
            val loadedOrder = database.orderInfoDao().getByIdForShop(orderId, token.shopId)
                ?: throw IllegalStateException("订单不存在或不属于当前店铺，无法上报")
            // Every child list is filtered to rows whose deptId equals the token's shop, and the
            // desk record is dropped when it belongs to another shop, so the snapshot carries only
            // this shop's rows.
            val reportBundle = OrderSyncBundle(
                order = loadedOrder,
                details = database.orderInfoDetailDao().getByOrderId(orderId, ShopDataScope.requireCurrentShopId()).filter { detail -> detail.deptId == token.shopId },
                items = database.orderGoodsItemDao().getByOrderId(orderId).filter { item -> item.deptId == token.shopId },
                packageItems = database.orderPackageItemDao().getByOrderId(orderId).filter { item -> item.deptId == token.shopId },
                payments = database.orderPaymentDao().getByOrderId(orderId).filter { item -> item.deptId == token.shopId },
                taxRecords = database.orderTaxRecordDao().getByOrderId(orderId, ShopDataScope.requireCurrentShopId()).filter { item -> item.deptId == token.shopId },
                additionalRecords = database.orderAdditionalRecordDao().getByOrderId(orderId, ShopDataScope.requireCurrentShopId()).filter { item -> item.deptId == token.shopId },
                deskRecord = loadedOrder.deskRecordId?.let { recordId ->
                    database.deskRecordDao().getById(recordId.toLong())?.takeIf { t -> t.deptId == token.shopId }
                },
                processes = database.orderProcessDao().getByOrderIds(token.shopId, listOf(orderId)),
            )
            val request = OrderReportRemoteRepository.buildOrderReportRequest(database, reportBundle, token.shopId)
            val additionalRecords = request.additionalRecords
            val taxRecords = request.taxRecords
            val payments = request.payments
            val goodsItems = request.goodsItems
            val details = request.details
            // Validation runs on the built request before anything is serialized or sent.
            OrderReportRemoteRepository.validateOrderReportSnapshot(orderId, token.shopId, request)
            CoreLogger.i("SyncOrder", "开始提交订单上报 orderId=$orderId details=${details.size} goods=${goodsItems.size} packages=${request.packageItems.size} payments=${payments.size} tax=${taxRecords.size} additional=${additionalRecords.size}")
            // WriteMapNullValue keeps null fields in the JSON instead of omitting them,
            // DisableCircularReferenceDetect writes repeated objects in full rather than as $ref
            // references, and the codec's filters are applied while serializing.
            val json = JSON.toJSONString(
                request,
                SerializeConfig.globalInstance,
                OrderReportRequestJsonCodec.filters,
                SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteMapNullValue,
            )
            CoreLogger.i("OrderReport", "上报请求体 bytes=${json.length}")
            CoreLogger.i(
                "orderSync",
                "订单上报请求开始 orderId=$orderId bytes=${json.length}" +
                    " orderStatus=${request.orderInfo.orderStatus} orderType=${request.orderInfo.orderType}" +
                    " details=${details.size} goodsItems=${goodsItems.size}" +
                    " payments=${payments.size} taxRecords=${taxRecords.size}" +
                    " additionalRecords=${additionalRecords.size}",
            )
            // Checked again right before the request goes out, since building the snapshot can
            // take time.
            ShopDataScope.requireUnchanged(token)
            var single = OrderReportRemoteRepository.apiService
                .submitOrderReport(json.toRequestBody(CoreRequestBodyFactory.JSON_MEDIA_TYPE))
            // Inside an open database transaction the call gets a 10-second timeout and is awaited
            // directly; only outside a transaction is it wrapped in the execution gate's network
            // block.
            if (database.inTransaction()) {
                single = single.timeout(10, TimeUnit.SECONDS)
            }
            val responseText = if (database.inTransaction()) {
                // use closes the response body once its text has been read.
                single.blockingGetNetwork().use { responseBody ->
                    responseBody.string()
                }
            } else {
                ConfirmedLocalMutation.executionGate.network {
                    single.blockingGetNetwork().use { responseBody -> responseBody.string() }
                }
            }
            // Re-checked after the blocking call so a response is not applied to local data if the
            // shop scope changed while waiting.
            ShopDataScope.requireUnchanged(token)
            val orderReportResponse = Toaster.parse(responseText)
            val message = orderReportResponse.message
            val orderSn = orderReportResponse.orderSn
            val result = orderReportResponse.result
            if (result == OrderReportSyncResult.CONFLICT) {
                // Recovery is requested only when a source was supplied; a CONFLICT without one is
                // just returned.
                source?.let { requestSource ->
                    BackendOpenOrderRecoveryCoordinator.request(
                        database,
                        orderId,
                        requestSource,
                    )
                }
            }
            if (result == OrderReportSyncResult.SYNCED) {
                // A failure to store the acknowledgement is rethrown as
                // OrderReportAcknowledgementPersistenceException wrapping the cause, so it stays
                // distinct from a failed submit even though the backend already accepted the
                // order.
                try {
                    CoreDatabaseMigrations.run(database, token) {
                        database.persistOrderReportAcknowledgement(orderId, request, token)
                    }
                } catch (error: Exception) {
                    throw OrderReportAcknowledgementPersistenceException("后台订单已确认，本地确认记录保存失败", error)
                }
                // Runs only when the request carried a flow config; a save failure here is logged
                // and does not change the SYNCED result.
                request.orderFlowConfig?.let { requestConfig ->
                    try {
                        CoreDatabaseMigrations.run(database, token) {
                            database.upsertOrderFlowConfigFromSync(
                                orderId = orderId,
                                original = orderFlowConfig,
                                config = requestConfig,
                                token = token,
                            )
                        }
                    } catch (error: Exception) {
                        com.selvero.xyxpos.core.data.order.Toaster.logSyncFailure(
                            "OrderReport",
                            "后台已确认，辅助流程配置保存失败",
                            "orderId=$orderId shopToken=$token original=$orderFlowConfig request=$requestConfig",
                            error,
                        )
                    }
                }
            }
            CoreLogger.i("OrderReport", "订单快照上报返回 orderId=$orderId orderSn=$orderSn result=$result message=$message")
            CoreLogger.i("orderSync", "订单上报响应 orderId=$orderId orderSn=$orderSn result=$result message=$message")
            // The parsed response is returned as is for every result value, not only SYNCED and
            // CONFLICT.
            orderReportResponse
        }
    }
}
