package com.selvero.xyxpos.core.data.order

import androidx.core.os.HandlerCompat
import androidx.lifecycle.AppViewModelStore
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import java.util.concurrent.CancellationException

object OrderApproveQueueManager {
    // 同一店铺下同一订单的详情刷新互斥执行，键为 (店铺, 订单)
    val orderRefreshGate = AppViewModelStore(9)

    suspend fun fetchAndSaveOrderDetail(
        db: CoreRoomDatabase,
        orderId: Long,
        token: String,
        inventoryWriteAuthority: GoodsInventoryWriteAuthority,
        notifyUser: Boolean = false,
        recoverySource: BackendOrderRecoverySource? = null,
    ): BackendOrderProjectionResult {
        // Fails before waiting on the refresh gate, so a stale recovery source never queues behind
        // another refresh of the same order.
        recoverySource?.requireCurrent()
        // The scope token is taken before the fetch, so the approval scheduled below is tied to
        // the scope that was current when the refresh began.
        val scopeToken = recoverySource?.identity?.token ?: ShopDataScope.captureToken()
        val result = orderRefreshGate.runExclusive(
            inventoryWriteAuthority.shopId to orderId,
        ) {
            fetchAndSaveOrderDetailResult(
                db = db,
                orderId = orderId,
                token = token,
                inventoryWriteAuthority = inventoryWriteAuthority,
                notifyUser = notifyUser,
                recoverySource = recoverySource,
            )
        }
        // Scheduling happens only after the gate is released, and only for APPLIED or UNCHANGED;
        // every other disposition schedules nothing.
        if (
            result.disposition == BackendOrderProjectionDisposition.APPLIED ||
            result.disposition == BackendOrderProjectionDisposition.UNCHANGED
        ) {
            H5AutomaticApprovalCoordinator.schedule(
                db = db,
                orderId = orderId,
                scopeToken = scopeToken,
                inventoryWriteAuthority = inventoryWriteAuthority,
                recoverySource = recoverySource,
            )
        }
        return result
    }

    fun requireBackendProjectionFenceInCurrentTransaction(
        inventoryWriteAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource?,
    ) {
        recoverySource?.requireCurrent()
        // Any failure here, including the authority mismatch, surfaces as
        // BackendProjectionIgnoredException; only cancellation passes through unchanged.
        runCatching {
            check(
                GoodsInventoryWriteAuthorityRegistry.currentAuthority(
                    inventoryWriteAuthority.shopId,
                ) == inventoryWriteAuthority,
            ) { "后台投影事务主机身份已改变" }
        }.onFailure { cause ->
            if (cause is CancellationException) throw cause
            throw BackendProjectionIgnoredException(
                "BACKEND_PROJECTION_FINAL_FENCE_LOST",
                cause,
            )
        }.getOrThrow()
    }

    fun JSONObject.requireOrderSnapshotIdentity(orderId: Long, deptId: Long) {
        require(
            getLong("id") == orderId &&
                getLong("deptId") == deptId,
        ) { "H5审核订单不属于当前父订单或店铺" }
    }

    fun requireBackendSnapshotChildStructure(
        orderId: Long,
        deptId: Long,
        detailIds: Set<Long>,
        goodsItems: JSONArray,
        packageItems: JSONArray,
        payments: JSONArray,
    ) {
        // Ids are collected as nullable, so an item with no id still reaches the uniqueness check.
        val goodsIds = mutableListOf<Long?>()
        for (index in 0 until goodsItems.size) {
            val goods = requireNotNull(goodsItems.getJSONObject(index)) {
                "后台完整订单菜品结构无效 index=$index"
            }
            val goodsId = goods.getLong("id")
            val quantity = goods.getBigDecimal("quantity")
            val weight = goods.getBoolean("weightDishes")
            val refundQuantity = goods.getBigDecimal("refundCount")
            // 已点数量与已退数量之和必须为正
            val minimumQuantity = HandlerCompat.operationCount(refundQuantity, weight) +
                HandlerCompat.operationCount(quantity, weight)
            require(
                goods.getLong("orderId") == orderId &&
                    goods.getLong("deptId") == deptId &&
                    goods.getLong("detailId") in detailIds &&
                    goods.getLong("goodsId")?.let { it > 0L } == true &&
                    HandlerCompat.isValidStoredQuantity(quantity, weight) &&
                    (refundQuantity == null || HandlerCompat.isValidStoredQuantity(refundQuantity, weight)) &&
                    minimumQuantity > 0,
            ) { "后台完整订单菜品父子或店铺归属不完整 itemId=$goodsId" }
            // A missing hasSpecification counts as false, so only items flagged as specified need
            // a positive specId.
            val hasSpecification = goods.getBoolean("hasSpecification") == true
            val specificationId = goods.getLong("specId") ?: 0L
            require(!hasSpecification || specificationId > 0L) {
                "后台完整订单规格菜品缺少规格主键 itemId=$goodsId"
            }
            goodsIds += goodsId
        }
        BackendOrderProjectionPolicy.requireUniquePositiveIds("菜品", goodsIds)
        val packageIds = mutableListOf<Long?>()
        for (index in 0 until packageItems.size) {
            val packageItem = requireNotNull(packageItems.getJSONObject(index)) {
                "后台完整订单套餐结构无效 index=$index"
            }
            val packageId = packageItem.getLong("id")
            val quantity = packageItem.getInteger("quantity")
            val refundCount = packageItem.getInteger("refundCount") ?: 0
            // Widened to Long so two large Int counts cannot overflow. For example, quantity 0
            // with refundCount 2 gives 2 and passes, while 0 with 0 fails.
            val minimumQuantity = (quantity ?: 0).toLong() + refundCount
            require(
                packageItem.getLong("orderId") == orderId &&
                    packageItem.getLong("deptId") == deptId &&
                    packageItem.getLong("detailId") in detailIds &&
                    packageItem.getLong("packageId")?.let { it > 0L } == true &&
                    quantity != null && quantity >= 0 && refundCount >= 0 &&
                    minimumQuantity > 0L,
            ) { "后台完整订单套餐父子或店铺归属不完整 itemId=$packageId" }
            packageIds += packageId
        }
        BackendOrderProjectionPolicy.requireUniquePositiveIds("套餐", packageIds)
        val paymentIds = mutableListOf<Long?>()
        for (index in 0 until payments.size) {
            val payment = requireNotNull(payments.getJSONObject(index)) {
                "后台完整订单支付结构无效 index=$index"
            }
            val paymentId = payment.getLong("id")
            // A payStatus that yields no PayStatus leaves status null, which fails the check
            // below.
            val status = PayStatus.fromValue(payment.getString("payStatus"))
            require(
                payment.getLong("orderId") == orderId &&
                    payment.getLong("deptId") == deptId &&
                    status != null,
            ) { "后台完整订单支付父子或店铺归属不完整 paymentId=$paymentId" }
            paymentIds += paymentId
        }
        BackendOrderProjectionPolicy.requireUniquePositiveIds("支付", paymentIds)
    }

    fun toCompleteOrderObjectOrNull(orderId: Long, payload: String): JSONObject? {
        val raw = payload.trim()
        // Arrays, bare values and blank payloads return null without parsing.
        if (!raw.startsWith("{")) return null
        val root = try {
            JSON.parseObject(raw)
        } catch (cause: Throwable) {
            if (cause is CancellationException) throw cause
            null
        } ?: return null
        // 订单可能包在 data/body/content/result 中，取第一个能得到对象的字段，否则使用根对象
        val candidate = listOf("data", "body", "content", "result").firstNotNullOfOrNull { key ->
            when (val value = root[key]) {
                is JSONObject -> value
                is String -> try {
                    // A wrapper field that holds JSON text is parsed. If parsing fails, the next
                    // key is tried instead.
                    JSON.parseObject(value)
                } catch (cause: Throwable) {
                    if (cause is CancellationException) throw cause
                    null
                }
                else -> null
            }
        } ?: root
        // "id" wins over "orderId". If neither is present, candidateId is null and the payload is
        // rejected.
        val candidateId = candidate.getLong("id") ?: candidate.getLong("orderId")
        if (candidateId != orderId) return null
        // 禁止把 {"data":true}、接口错误 body 或薄订单状态更新当作完整快照：
        // 它们缺少 details 或菜品/套餐明细。
        return if (
            candidate.containsKey("orderStatus") &&
            (
                try {
                    // A revision that cannot be read as an integer counts as absent and rejects
                    // the snapshot rather than throwing.
                    candidate.getInteger("revision")
                } catch (cause: Throwable) {
                    if (cause is CancellationException) throw cause
                    null
                }
            )?.let {
                it >= 0
            } == true &&
            candidate.containsKey("details") &&
            (candidate.containsKey("orderGoodsItems") ||
                candidate.containsKey("orderPackageItems"))
        ) candidate else null
    }
}
