package com.selvero.xyxpos.core.data.order

import androidx.room.util.getOperationCount
import com.selvero.xyxpos.core.data.goods.GoodsInventoryDelta
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.math.BigDecimal
import kotlin.ranges.ClosedDoubleRange
import org.json.JSONArray
import org.json.JSONObject

class LocalTableOrderRepository {

    // Serializes writes to one local order, keyed by shop and order.
    fun <T> withOrderWriteLock(
        shopId: Long,
        orderId: Long,
        block: () -> T
    ): T {
        return BusinessObjectNetworkGate.run(
            "local_order:$shopId:$orderId",
            block
        )
    }

    fun buildInventoryDeductionMap(
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        resolvedKeys: Set<InventoryDeductionKey>?,
        shopId: Long
    ): LinkedHashMap<InventoryDeductionKey, BigDecimal> {
        // Passing keys in lets callers share one lookup across several maps; with null, this call
        // loads them for its own items only.
        val validKeys = resolvedKeys ?: loadInventoryResolutionKeys(shopId, items, packageItems)
        // Insertion order is kept, so deltas follow the order targets first appear.
        val deductionMap = LinkedHashMap<InventoryDeductionKey, BigDecimal>()
        items.forEach { item ->
            val ingredientItems = item.ingredientItems
            // Items with a count of zero or less are skipped whole, ingredients included.
            val itemCount = getOperationCount(item).takeIf { it > 0 } ?: return@forEach
            // Weighed dishes deduct their weight instead of the count; a missing or non-positive
            // weight skips the item, ingredients included.
            val qty = if (item.weightDishes == true) {
                val w = item.quantity ?: return@forEach
                if (!GoodsInventoryQuantity.isPositive(w)) return@forEach
                w
            } else {
                BigDecimal.valueOf(itemCount.toLong())
            }
            val specId = item.specId?.takeIf { it > 0L }
            // A spec is used only when it is a resolved inventory key; otherwise the goods id is
            // used. With neither, no goods deduction is made, but ingredients are still counted.
            val targetKey = specId?.let { InventoryDeductionKey(it, "SPEC") }
                ?.takeIf { it in validKeys }
                ?: getProductId(item).takeIf { it > 0L }?.let { InventoryDeductionKey(it, "GOODS") }
            targetKey?.let { addInventoryDeduction(deductionMap, it, qty) }
            // Ingredient JSON entries need a positive ingredientId and useCount; anything else is reported as unresolved.
            val ingredientResolution = if (ingredientItems != null && ingredientItems.isNotBlank()) {
                // Text that does not parse as an array is reported whole as unresolved and deducts
                // nothing.
                val array = runCatching { JSONArray(ingredientItems) }.getOrNull()
                if (array == null) {
                    OrderIngredientInventoryResolution(emptyList(), listOf(ingredientItems))
                } else {
                    val selections = ArrayList<OrderIngredientInventorySelection>()
                    val unresolved = ArrayList<String>()
                    for (index in 0 until array.length()) {
                        val value = array.opt(index)
                        if (value is JSONObject) {
                            val ingredientId = value.optLong("ingredientId").takeIf { it > 0L }
                            val useCount = value.optInt("useCount")
                            if (ingredientId != null && useCount > 0) {
                                selections.add(OrderIngredientInventorySelection(useCount, ingredientId))
                            } else {
                                unresolved.add(value.toString())
                            }
                        } else {
                            unresolved.add(value.toString())
                        }
                    }
                    OrderIngredientInventoryResolution(selections, unresolved)
                }
            } else {
                OrderIngredientInventoryResolution(emptyList(), emptyList())
            }
            ingredientResolution.unresolved.let { raw ->
                if (raw.isNotEmpty()) {
                    CoreLogger.w(
                        "mDeskClear",
                        "加料库存身份无法唯一恢复 shopId=$shopId orderId=${item.orderId} itemId=${item.id} raw=$ingredientItems unresolved=$raw"
                    )
                }
            }
            ingredientResolution.selections.forEach { ingredient ->
                val key = InventoryDeductionKey(ingredient.ingredientId, "INGREDIENT")
                // Ingredients scale with the item count, even for weighed dishes: 3 items with
                // useCount 2 deduct 6.
                val ingredientQty = BigDecimal.valueOf((itemCount * ingredient.count).toLong())
                addInventoryDeduction(deductionMap, key, ingredientQty)
            }
        }
        packageItems.forEach { item ->
            val packageId = item.packageId?.takeIf { it > 0L } ?: return@forEach
            val qty = item.quantity?.takeIf { it > 0 } ?: return@forEach
            val packageKey = InventoryDeductionKey(packageId, "PACKAGE")
            // A package with its own inventory key is deducted as one target; otherwise its goods
            // are deducted.
            if (packageKey in validKeys) {
                addInventoryDeduction(deductionMap, packageKey, BigDecimal.valueOf(qty.toLong()))
            } else {
                // Packages without their own inventory are split into their goods.
                val rawItems = (item.items ?: "").trim()
                val goodsItems = if (rawItems.isBlank()) {
                    emptyList()
                } else {
                    runCatching {
                        val array = JSONArray(rawItems)
                        buildList<InventoryPackageGoodsSelection> {
                            for (index in 0 until array.length()) {
                                val goods = array.optJSONObject(index) ?: continue
                                val goodsId = goods.optLong("goodsId").takeIf { it > 0L } ?: continue
                                // A missing or non-positive quantity counts as 1; entries without
                                // a positive goodsId are skipped, and any parse failure yields an
                                // empty list.
                                val count = goods.optInt("quantity", 1).takeIf { it > 0 } ?: 1
                                add(InventoryPackageGoodsSelection(count, goodsId))
                            }
                        }
                    }.getOrDefault(emptyList())
                }
                if (goodsItems.isEmpty()) {
                    CoreLogger.w(
                        "mDeskClear",
                        "套餐子商品拆解为空 packageId=$packageId itemsJson=${item.items?.take(100)}"
                    )
                }
                goodsItems.forEach { goods ->
                    val key = InventoryDeductionKey(goods.goodsId, "GOODS")
                    // Goods count times package quantity: 2 per package over 3 packages deducts 6.
                    addInventoryDeduction(deductionMap, key, BigDecimal.valueOf((goods.count * qty).toLong()))
                }
            }
        }
        return deductionMap
    }

    fun buildInventoryDeltas(
        beforeItems: List<OrderGoodsItemEntity>,
        beforePackageItems: List<OrderPackageItemEntity>,
        afterItems: List<OrderGoodsItemEntity>,
        afterPackageItems: List<OrderPackageItemEntity>,
        shopToken: ShopDataScopeToken
    ): ArrayList<GoodsInventoryDelta> {
        val shopId = shopToken.shopId
        // Keys are loaded once for both snapshots, so the same spec resolves to the same SPEC or
        // GOODS key before and after and the two maps compare like for like.
        val resolvedKeys = loadInventoryResolutionKeys(shopId, beforeItems + afterItems, beforePackageItems + afterPackageItems)
        val beforeMap = buildInventoryDeductionMap(beforeItems, beforePackageItems, resolvedKeys, shopId)
        val afterMap = buildInventoryDeductionMap(afterItems, afterPackageItems, resolvedKeys, shopId)
        // A key present on only one side is compared against zero: before 2 and after 5 gives -3.
        val keys = beforeMap.keys + afterMap.keys
        return keys.mapNotNullTo(ArrayList()) { key ->
            val before = beforeMap[key] ?: GoodsInventoryQuantity.ZERO
            val after = afterMap[key] ?: GoodsInventoryQuantity.ZERO
            val delta = before.subtract(after)
            key.toInventoryDelta(delta)
        }
    }

    /**
     * Only records accepted by isPaidRecord are summed; a null amount adds zero, and an empty list
     * gives zero.
     */
    fun sumPaidAfterRefunds(payments: List<OrderPaymentEntity>): BigDecimal {
        return payments.filter { isPaidRecord(it) }
            .fold(BigDecimal.ZERO) { acc, item ->
                acc.add(item.totalAmount ?: BigDecimal.ZERO)
            }
    }

    fun InventoryDeductionKey.toInventoryDelta(quantity: BigDecimal): GoodsInventoryDelta? {
        // Zero changes produce no delta, and so does a target type with no matching entry.
        if (quantity.signum() == 0) return null
        return GoodsInventoryDelta(
            targetType.toInventoryTargetType() ?: return null,
            targetId,
            quantity
        )
    }

    fun String.toInventoryTargetType(): GoodsInventoryTargetType? {
        // Matches on the entry's value, so the strings used as key types must equal those values.
        return GoodsInventoryTargetType.entries.firstOrNull { it.value == this }
    }

    fun approvePaidPosBatchesInTransaction(
        shopId: Long,
        orderId: Long,
        source: PaymentRequestSource,
        paymentSucceeded: Boolean,
        operatorId: String?,
        operatorName: String?
    ): List<Long> {
        // Only a successful POS payment approves batches; any other case writes nothing and
        // returns an empty list.
        if (source == PaymentRequestSource.POS && paymentSucceeded) {
            val goodsDetailIds = orderGoodsItemDao.getByOrderId(shopId, orderId).mapNotNull { it.detailId }
            val packageDetailIds = orderPackageItemDao.getByOrderId(shopId, orderId).mapNotNull { it.detailId }
            // Goods and package rows may share a detail id; the set keeps each once.
            val detailIds = (goodsDetailIds + packageDetailIds).toSet()
            val approvedDetails: List<OrderInfoDetailEntity> = ClosedDoubleRange.resolve(
                orderInfoDetailDao.getByOrderId(shopId, orderId),
                detailIds,
                shopId,
                orderId,
                source,
                paymentSucceeded,
                operatorId,
                operatorName
            )
            // The insert is skipped when nothing was approved.
            if (approvedDetails.isNotEmpty()) {
                orderInfoDetailDao.insertAll(approvedDetails)
            }
            // Approved details without an id are left out of the result.
            return approvedDetails.mapNotNull { it.id }
        }
        return emptyList()
    }

    fun appendItems(
        orderId: Long?,
        shopId: Long,
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        source: String,
        settlementSummary: OrderSettlementSummary?,
        allowPosRounding: Boolean,
        expectedShopToken: ShopDataScopeToken,
        expectedClientSeq: Long?,
        expectedControlPointId: String?,
        context: OrderMutationCommitContext?
    ): OrderAppendItemsCommit {
        // Authority is checked before the lock is taken, so a rejected call never waits on it.
        val authority = requireFormalMutationAuthority(expectedShopToken, context)
        return withOrderWriteLock(
            expectedShopToken.shopId,
            shopId
        ) {
            appendItemsUnderLock(
                expectedShopToken,
                orderId,
                shopId,
                items,
                packageItems,
                source,
                settlementSummary,
                allowPosRounding,
                expectedClientSeq,
                expectedControlPointId,
                context,
                authority
            )
        }
    }

}
