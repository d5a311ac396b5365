/*
 * Builds the JSON payload for an order-detail approval, stores the presentation snapshot the
 * approval page reads, and interprets the H5 approval reply. encodeDetailToJson produces the
 * request content, and submitH5Approval sends it through the lazily created apiService. That reply
 * is then turned into an OrderDetailAuditOutcome by parseH5ApprovalResponse.
 * shouldMarkFirstH5OrderRejected is a separate rule check over a finished batch, with the same
 * SCAN source and blank sourceSn test the payload uses.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.network.parse
import com.selvero.xyxpos.core.network.requireSuccess
import com.selvero.xyxpos.core.network.CoreNetwork
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.CancellationException
import kotlin.LazyThreadSafetyMode

object OrderApprovalManager {

    /** The stored approval batch of the token's shop, or null when it is gone. */
    fun findDetail(database: CoreRoomDatabase, detailId: Long, token: ShopDataScopeToken): OrderInfoDetailEntity? =
        database.orderInfoDetailDao().getById(detailId, token.shopId)

    /** Stores the batch's audit-request snapshot (its goods, packages and display facts) for the approval page. */
    fun savePresentation(
        database: CoreRoomDatabase,
        detail: OrderInfoDetailEntity,
        snapshot: OrderAuditPresentationSnapshot,
        goodsItemsJson: String?,
        packageItemsJson: String?,
    ) {
        // A null detail id or deptId throws IllegalArgumentException. Missing item lists are
        // stored as an empty JSON array, and the save time is stamped.
        database.orderAuditRequestSnapshotDao().upsert(
            OrderAuditRequestSnapshotEntity(
                requireNotNull(detail.id),
                requireNotNull(detail.deptId),
                detail.orderId,
                detail.sourceSn,
                goodsItemsJson ?: "[]",
                packageItemsJson ?: "[]",
                snapshot.orderType,
                snapshot.tableName,
                snapshot.takeNo,
                System.currentTimeMillis(),
            )
        )
    }

    /**
     * Serialises a batch plus its item lists and display facts into the approval request body.
     */
    fun encodeDetailToJson(
        detail: OrderInfoDetailEntity,
        orderGoodsItems: String?,
        orderPackageItems: String?,
        originalCreateTime: String?,
        approvalCreatedAtMillis: Long?,
        snapshot: OrderAuditPresentationSnapshot,
    ): String {
        val detailId = detail.id
        val source = detail.source
        val sourceSn = detail.sourceSn
        // A SCAN source counts as backend-sourced here, whatever its sourceSn.
        val isBackendSourceApproval = ShopScanConfigSource.fromValue(source) == ShopScanConfigSource.SCAN
        // Zero or negative times count as absent, so 0 becomes null.
        val validApprovalCreatedAtMillis = approvalCreatedAtMillis?.takeIf { it > 0L }
        // The creation time may be missing only for a SCAN source with a blank sourceSn. A SCAN
        // batch with sourceSn "A1", or any other source, throws IllegalArgumentException without a
        // positive time.
        if (!isBackendSourceApproval || !sourceSn.isNullOrBlank()) {
            require(validApprovalCreatedAtMillis != null) {
                "审核请求缺少有效原始创建时刻 detailId=$detailId"
            }
        }
        val payload = JSONObject().apply {
            put("id", detailId)
            put("orderId", detail.orderId)
            put("source", source)
            put("sourceSn", sourceSn)
            put("lotNum", detail.lotNum)
            put("lotTime", detail.lotTime)
            put("action", detail.action)
            put("remark", detail.remark)
            put("approveStatus", detail.approveStatus)
            put("auditName", detail.auditName)
            put("auditTime", detail.auditTime)
            put("deptId", detail.deptId)
            put("createBy", detail.createBy)
            put("createTime", detail.createTime)
            put("originalCreateTime", originalCreateTime)
            put("approvalCreatedAtMillis", validApprovalCreatedAtMillis)
            put("displayOrderType", snapshot.orderType)
            put("displayTableName", snapshot.tableName)
            put("displayTakeNo", snapshot.takeNo)
            // True exactly in the one case where a missing creation time is allowed above.
            put("backendApproval", isBackendSourceApproval && sourceSn.isNullOrBlank())
        }
        // Unparseable item lists fall back to an empty array; cancellation is rethrown.
        val goodsItems: Any? = try {
            JSON.parseArray(orderGoodsItems)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            JSONArray()
        }
        payload.put("orderGoodsItems", goodsItems)
        val packageItems: Any? = try {
            JSON.parseArray(orderPackageItems)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            JSONArray()
        }
        payload.put("orderPackageItems", packageItems)
        return payload.toJSONString()
    }

    internal fun parseH5ApprovalResponse(
        rawBody: String,
        requestedPass: Boolean,
    ): OrderDetailAuditOutcome {
        val parsed = parse(rawBody)
        // getBoolean yields null for a missing field, so only an explicit false reaches this
        // branch.
        if (parsed.body.getBoolean("data") == false) {
            // A false reply whose msg names a terminal status means the batch was already decided.
            // It returns alreadyFinal before requireSuccess can reject it.
            OrderApprovalStatus.fromValue(parsed.msg)
                ?.takeIf { it.isTerminal }
                ?.let { finalStatus ->
                    return OrderDetailAuditOutcome(status = finalStatus, alreadyFinal = true)
                }
        }
        requireSuccess(rawBody)
        // true maps to PASS or REFUSE according to the requested decision. false with a
        // non-terminal msg, or a missing data field, ends in IllegalStateException unless
        // requireSuccess threw first.
        return when (parsed.body.getBoolean("data")) {
            true -> OrderDetailAuditOutcome(
                status = if (requestedPass) OrderApprovalStatus.PASS else OrderApprovalStatus.REFUSE,
                alreadyFinal = false,
            )
            else -> error("H5审核接口未返回成功结果")
        }
    }

    /**
     * True only for a REFUSE result on a SCAN batch with a blank sourceSn and lotNum 1, when no
     * order status parses to PASS. An empty status list qualifies.
     */
    fun shouldMarkFirstH5OrderRejected(
        source: String?,
        sourceSn: String?,
        lotNum: Int?,
        terminalStatus: OrderApprovalStatus,
        orderApproveStatuses: List<String?>,
    ): Boolean {
        return terminalStatus == OrderApprovalStatus.REFUSE &&
            ShopScanConfigSource.fromValue(source) == ShopScanConfigSource.SCAN &&
            sourceSn.isNullOrBlank() &&
            lotNum == 1 &&
            (
                orderApproveStatuses.isEmpty() ||
                    orderApproveStatuses.all { OrderApprovalStatus.fromValue(it) != OrderApprovalStatus.PASS }
                )
    }

    /**
     * Built once on first use against the default base URL. The synchronized lazy makes concurrent
     * first callers share one instance.
     */
    internal val apiService: OrderDetailAuditApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CoreNetwork.createService(OrderDetailAuditApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl)
    }
}
