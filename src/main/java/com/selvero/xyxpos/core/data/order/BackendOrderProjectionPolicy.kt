/*
 * Builds order-independent digests of backend order JSON, decides whether a same-revision snapshot
 * should replace the stored one, and checks that payment reconciliation leaves goods and package
 * stock rows unchanged. canonicalDigest hashes the string from canonicalJson, and callers compare
 * that digest as storedDigest/incomingDigest in decideSnapshot. The remaining checks throw
 * IllegalArgumentException through require or return a Boolean, and they share only the
 * INVENTORY_CLOSING_LIFECYCLES set and OrderLifecycleStatus.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.math.BigDecimal
import java.security.MessageDigest

/** 后台订单投影的状态和库存不变量集中存放。 */
object BackendOrderProjectionPolicy {
    /** 会关闭库存的生命周期状态。 */
    val INVENTORY_CLOSING_LIFECYCLES =
        setOf(
            OrderLifecycleStatus.REFUSE,
            OrderLifecycleStatus.CANCEL,
            OrderLifecycleStatus.RETURN,
        )

    /** 对规范化后的 JSON 计算 SHA-256 十六进制摘要。 */
    @OptIn(ExperimentalStdlibApi::class)
    fun canonicalDigest(json: JSONObject): String {
        // Hashes the UTF-8 bytes of the canonical string, so two objects that differ only in key
        // order or in the order of id-keyed array items give the same digest.
        val digest =
            MessageDigest
                .getInstance("SHA-256")
                .digest(canonicalJson(json).toByteArray(Charsets.UTF_8))
        // Kotlin's default HexFormat yields 64 lowercase hex characters for the 32-byte SHA-256
        // result.
        return digest.toHexString()
    }

    /** 递归排序对象成员和全部带主键的数组元素，使结果不受 JSON 字段顺序影响。 */
    fun canonicalJson(value: Any?): String =
        when (value) {
            // Covers both a null root and null member values, which are written as the JSON
            // literal.
            null -> "null"
            is JSONObject ->
                value.keys.sorted().joinToString(prefix = "{", postfix = "}") { key ->
                    "${JSON.toJSONString(key)}:${canonicalJson(value[key])}"
                }
            is JSONArray -> {
                // Copies the elements into a Kotlin list so they can be tested and sorted.
                val items = (0 until value.size).map { value[it] }
                val ordered =
                    if (items.isEmpty() || items.all { it is JSONObject && it.getLong("id") != null }) {
                        // Items with equal ids are ordered by their canonical strings, so arrays
                        // with duplicate ids still produce one fixed output.
                        items.sortedWith(compareBy<Any> { (it as JSONObject).getLongValue("id") }.thenBy(::canonicalJson))
                    } else {
                        items
                    }
                ordered.joinToString(prefix = "[", postfix = "]") { canonicalJson(it) }
            }
            is Number, is Boolean, is String -> JSON.toJSONString(value)
            else -> JSON.toJSONString(value)
        }

    /** 同一 revision 下，终态不被非终态覆盖；转入终态或结账转退货/取消按更新处理。 */
    fun decideSnapshot(
        storedDigest: String?,
        incomingDigest: String,
        sameRevision: Boolean,
        storedCloseStatus: String?,
        incomingCloseStatus: String?,
    ): BackendSameRevisionDecision =
        when {
            // A different revision is always applied, and the digests and close statuses are not
            // consulted.
            !sameRevision -> BackendSameRevisionDecision.APPLY_NEW
            // This stale check comes before the upgrade check, so a terminal stored status is
            // never replaced by a non-terminal incoming one within the same revision. Both
            // statuses must be non-null for either status rule to apply.
            storedCloseStatus != null &&
                incomingCloseStatus != null &&
                OrderLifecycleStatus.requireFromStorageValue(storedCloseStatus) in OrderLifecycleStatus.terminalStatuses &&
                OrderLifecycleStatus.requireFromStorageValue(incomingCloseStatus) !in OrderLifecycleStatus.terminalStatuses -> {
                BackendSameRevisionDecision.IGNORE_STALE
            }
            storedCloseStatus != null &&
                incomingCloseStatus != null &&
                ((OrderLifecycleStatus.requireFromStorageValue(storedCloseStatus) !in OrderLifecycleStatus.terminalStatuses &&
                    OrderLifecycleStatus.requireFromStorageValue(incomingCloseStatus) in OrderLifecycleStatus.terminalStatuses) ||
                    (OrderLifecycleStatus.requireFromStorageValue(storedCloseStatus) == OrderLifecycleStatus.SETTLE &&
                        OrderLifecycleStatus.requireFromStorageValue(incomingCloseStatus) in
                        setOf(OrderLifecycleStatus.RETURN, OrderLifecycleStatus.CANCEL))) -> {
                // Covers non-terminal to terminal, plus SETTLE to RETURN or CANCEL, even when the
                // digests are equal.
                BackendSameRevisionDecision.APPLY_NEWER
            }
            // Reached only when neither status rule matched, including whenever either status is
            // null. Equal digests mean no change, and otherwise the snapshot is refreshed.
            storedDigest == incomingDigest -> BackendSameRevisionDecision.UNCHANGED
            else -> BackendSameRevisionDecision.APPLY_REFRESH
        }

    /** 支付对账入口不得改变订单菜品和套餐的库存结构。 */
    fun requirePaymentReconciliationStockShapeUnchanged(
        existingGoods: List<OrderGoodsItemEntity>,
        existingPackages: List<OrderPackageItemEntity>,
        incomingGoods: JSONArray,
        incomingPackages: JSONArray,
    ) {
        // require throws IllegalArgumentException with this message when the shapes differ.
        require(
            isPaymentReconciliationStockShapeUnchanged(
                existingGoods = existingGoods,
                existingPackages = existingPackages,
                incomingGoods = incomingGoods,
                incomingPackages = incomingPackages,
            ),
        ) { "支付对账入口不能旁路库存投影修改订单菜品" }
    }

    /** 要求后台主键全部为正且互不重复。 */
    fun requireUniquePositiveIds(
        itemName: String,
        ids: List<Long?>,
    ) {
        // Rejects null, zero and negative ids.
        require(ids.none { it == null || it <= 0 }) { "后台完整订单${itemName}缺少有效主键" }
        // distinct is used to find duplicates; for example, [1,2,2] has 2 distinct values against
        // a size of 3, so it fails.
        require(ids.distinct().size == ids.size) { "后台完整订单包含重复${itemName}主键" }
    }

    /** 未完成初始化，或转入新的关闭库存状态时，需要库存处理。 */
    fun requiresInventoryForUnclassifiedUpdate(
        lifecycleInitialized: Boolean,
        currentStatus: OrderLifecycleStatus,
        incomingStatus: OrderLifecycleStatus,
        stockInitialized: Boolean,
    ): Boolean {
        // Whenever either the lifecycle or the stock has not been initialized, inventory handling
        // is always required.
        if (!lifecycleInitialized || !stockInitialized) return true
        // For example, SETTLE to CANCEL returns true, while CANCEL to CANCEL or SETTLE to SETTLE
        // returns false.
        return incomingStatus in INVENTORY_CLOSING_LIFECYCLES && incomingStatus != currentStatus
    }

    /** 比较现有与传入菜品、套餐的库存结构（排序后比较，数量去除尾零）。 */
    fun isPaymentReconciliationStockShapeUnchanged(
        existingGoods: List<OrderGoodsItemEntity>,
        existingPackages: List<OrderPackageItemEntity>,
        incomingGoods: JSONArray,
        incomingPackages: JSONArray,
    ): Boolean {
        // A null or non-positive specId becomes 0, and a missing goods refundCount becomes 0.
        // stripTrailingZeros is needed because BigDecimal equality depends on scale: 2.00 and 2
        // compare equal only after stripping.
        val existing =
            BackendOrderStockShape(
                goods =
                    existingGoods
                        .map {
                            GoodsStockShape(
                                id = it.id,
                                detailId = it.detailId,
                                targetId = it.goodsId,
                                specId = it.specId?.takeIf { specId -> specId > 0 } ?: 0L,
                                quantity = it.quantity?.stripTrailingZeros(),
                                refundCount = (it.refundCount ?: BigDecimal.ZERO).stripTrailingZeros(),
                            )
                        }.sortedWith(compareBy<GoodsStockShape> { it.id }),
                packages =
                    existingPackages
                        .map {
                            PackageStockShape(
                                id = it.id,
                                detailId = it.detailId,
                                targetId = it.packageId,
                                quantity = it.quantity,
                                refundCount = it.refundCount ?: 0,
                            )
                        }.sortedWith(compareBy<PackageStockShape> { it.id }),
            )
        // A null array element fails requireNotNull, and the message carries its index. Missing
        // fields stay null, so a missing field only matches a stored null.
        val incoming =
            BackendOrderStockShape(
                goods =
                    (0 until incomingGoods.size).map { index ->
                        val item =
                            requireNotNull(incomingGoods.getJSONObject(index)) {
                                "支付对账订单菜品结构无效 index=$index"
                            }
                        GoodsStockShape(
                            id = item.getLong("id"),
                            detailId = item.getLong("detailId"),
                            targetId = item.getLong("goodsId"),
                            specId = item.getLong("specId")?.takeIf { it > 0 } ?: 0L,
                            quantity = item.getBigDecimal("quantity")?.stripTrailingZeros(),
                            refundCount =
                                (item.getBigDecimal("refundCount") ?: BigDecimal.ZERO)
                                    .stripTrailingZeros(),
                        )
                    }.sortedWith(compareBy<GoodsStockShape> { it.id }),
                packages =
                    (0 until incomingPackages.size).map { index ->
                        val item =
                            requireNotNull(incomingPackages.getJSONObject(index)) {
                                "支付对账订单套餐结构无效 index=$index"
                            }
                        // Package quantities are Ints, so no scale normalization is needed. A
                        // missing refundCount becomes 0, as it does for goods.
                        PackageStockShape(
                            id = item.getLong("id"),
                            detailId = item.getLong("detailId"),
                            targetId = item.getLong("packageId"),
                            quantity = item.getInteger("quantity"),
                            refundCount = item.getInteger("refundCount") ?: 0,
                        )
                    }.sortedWith(compareBy<PackageStockShape> { it.id }),
            )
        // Data-class equality compares both lists element by element. Sorting both sides by id
        // makes the order of incoming items irrelevant.
        return existing == incoming
    }
}
