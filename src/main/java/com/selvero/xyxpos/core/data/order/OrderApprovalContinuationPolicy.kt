/*
 * Checks the context saved while an order action awaits approval, so that the action can run
 * locally after a PASS decision. decodeAndRequireSnapshot parses the stored JSON into a snapshot
 * of goods and package items and rejects missing, malformed or out-of-range data.
 * requireSnapshotShop then ties every item to one shop. requireMatchingContinuation compares a
 * stored continuation with the decision, the order and the exact context text, while
 * ownsContinuation answers the ownership question as a Boolean instead of throwing. Every
 * rejection surfaces as IllegalArgumentException.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.math.BigDecimal
import java.math.BigInteger

/**
 * Holds no state; the three accepted action names sit in supportedActionTypes, which both
 * requireMatchingContinuation and decodeAndRequireSnapshot consult.
 */
object OrderApprovalContinuationPolicy {
    // 审核续跑上下文使用 FastJSON 解析。

    internal val supportedActionTypes = setOf(
        "createOrder",
        "createQuickOrder",
        "addDish"
    )

    /**
     * Checks run in a fixed order: decision and batch, then presence, then order and context, then
     * action, then state, and the first mismatch throws. On success the stored state is returned,
     * and it can only be PENDING, COMMITTED or COMPLETED.
     */
    internal fun requireMatchingContinuation(
        decision: String?,
        continuation: OrderApprovalContinuationEntity?,
        expectedActionType: String,
        expectedContextJson: String,
        batchOrderId: Long?,
        orderId: Long
    ): String {
        // 缺少创建批次时没有可执行的续跑目标；PASS 之外也不能触发本地续跑。
        if (decision != "PASS" || batchOrderId == null || batchOrderId != orderId) {
            throw IllegalArgumentException("审核创建批次状态或订单归属不匹配")
        }
        if (continuation == null) {
            throw IllegalArgumentException("审核续跑凭据不存在")
        }
        val continuationState = continuation.state
        val approvedActionType = continuation.actionType
        // 原订单与上下文必须与续跑凭据一致。
        if (continuation.orderId != orderId ||
            continuation.contextJson != expectedContextJson
        ) {
            // The context is compared as exact text, so the same content with a different key
            // order or spacing still counts as changed.
            throw IllegalArgumentException("审核续跑凭据已经变化")
        }
        // This check comes after the identity checks, so an unknown action with a mismatched
        // context reports the context error instead.
        if (!supportedActionTypes.contains(expectedActionType)) {
            throw IllegalArgumentException("审核续跑动作无效")
        }
        // 动作字段为空时不校验；否则必须与期望动作一致。
        if (approvedActionType.isNotBlank() && approvedActionType != expectedActionType) {
            throw IllegalArgumentException("审核续跑动作已经变化")
        }
        // Any state outside these three, including an empty one, is rejected.
        if (continuationState !in setOf(
                "PENDING",
                "COMMITTED",
                "COMPLETED"
            )
        ) {
            throw IllegalArgumentException("审核续跑状态无效")
        }
        return continuationState
    }

    /**
     * Every goods and package item must have a deptId equal to the positive expectedShopId, and a
     * null deptId fails. Because all() is true on an empty list, shop 7 with no goods and packages
     * of deptId 7 passes, while an expectedShopId of 0 always fails.
     */
    internal fun requireSnapshotShop(snapshot: OrderApprovalContinuationSnapshot, expectedShopId: Long) {
        val shopIdMatched = expectedShopId > 0L &&
            snapshot.items.all { it.deptId == expectedShopId } &&
            snapshot.packageItems.all { it.deptId == expectedShopId }
        if (!shopIdMatched) throw IllegalArgumentException("审核续跑菜品快照不属于当前店铺 shopId=$expectedShopId")
    }

    /**
     * True only for shop-scoped calls where the detail and the continuation both belong to the
     * positive expectedShopId and point at each other by detail id and order id; any single
     * mismatch gives false rather than an exception.
     */
    internal fun ownsContinuation(
        detail: OrderInfoDetailEntity,
        continuation: OrderApprovalContinuationEntity,
        shopScoped: Boolean,
        expectedShopId: Long
    ): Boolean {
        return shopScoped &&
            expectedShopId > 0L &&
            detail.deptId == expectedShopId &&
            continuation.shopId == expectedShopId &&
            detail.id == continuation.detailId &&
            detail.orderId == continuation.orderId
    }

    /**
     * Parsing runs in stages: the root object, its type, then itemsJson and packageItemsJson,
     * which are read as text and parsed again as arrays. Whole arrays are decoded first and
     * validated afterwards, so an error reports the first bad index.
     */
    internal fun decodeAndRequireSnapshot(contextJson: String): OrderApprovalContinuationSnapshot {
        return try {
            if (contextJson.isBlank()) throw IllegalArgumentException("审核续跑上下文为空")
            val root = JSON.parseObject(contextJson)
                ?: throw IllegalArgumentException("审核续跑上下文解析失败")
            val actionType = root.getString("type")
                ?: throw IllegalArgumentException("审核续跑动作缺失")
            if (actionType !in supportedActionTypes) throw IllegalArgumentException("审核续跑动作无效")
            val itemsJson = root.getString("itemsJson")
                ?: throw IllegalArgumentException("审核续跑普通菜品快照缺失")
            val packageItemsJson = root.getString("packageItemsJson")
                ?: throw IllegalArgumentException("审核续跑套餐快照缺失")

            val items = requireJsonObjectArray(itemsJson, "普通菜品").map { goodsItem ->
                decodeGoodsItem(goodsItem)
            }
            val packageItems = requireJsonObjectArray(packageItemsJson, "套餐").map { packageItem ->
                decodePackageItem(packageItem)
            }
            // Each array may be empty on its own, but a snapshot with neither goods nor packages
            // is refused.
            if (items.isEmpty() && packageItems.isEmpty()) throw IllegalArgumentException("审核续跑快照没有菜品")
            items.forEachIndexed { index, item ->
                if ((item.goodsId ?: 0L) <= 0L) {
                    throw IllegalArgumentException("审核续跑普通菜品缺少商品编号 index=$index")
                }
                // 非称重菜品的数量必须是正整数，称重菜品只需为正数。
                val validCount = item.quantity?.takeIf {
                    // Trace: 3.00 strips to 3 with scale 0 and passes; 2.50 strips to 2.5 with
                    // scale 1 and fails unless weightDishes is true; 0.00 becomes an explicit
                    // scale-0 zero, so it clears this step and is then dropped by the signum
                    // check; negatives fail at once.
                    it.signum() >= 0 && (item.weightDishes == true ||
                        (if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros()).scale() <= 0)
                }?.takeIf { it.signum() > 0 }
                if (validCount == null) {
                    throw IllegalArgumentException("审核续跑普通菜品数量无效 index=$index")
                }
                // The discount price wins when present: with discountPrice null and price 12, the
                // value 12 is checked. Zero passes; only a negative value or two nulls fail.
                val price = item.discountPrice ?: item.price
                if (price == null || price.signum() < 0) {
                    throw IllegalArgumentException("审核续跑普通菜品价格无效 index=$index")
                }
            }
            packageItems.forEachIndexed { index, item ->
                if ((item.packageId ?: 0L) <= 0L) {
                    throw IllegalArgumentException("审核续跑套餐缺少套餐编号 index=$index")
                }
                // Package quantity is an Int; null is read as 0 and fails, so at least 1 is
                // required.
                if ((item.quantity ?: 0) <= 0) {
                    throw IllegalArgumentException("审核续跑套餐数量无效 index=$index")
                }
                val price = item.price
                if (price == null || price.signum() < 0) {
                    throw IllegalArgumentException("审核续跑套餐价格无效 index=$index")
                }
            }
            // Only the create actions carry an order type; addDish yields null even if the JSON
            // holds an orderType.
            val orderType = when (actionType) {
                "createOrder" -> {
                    // A null from fromValue fails; table orders accept DINE_IN only.
                    val type = OrderType.fromValue(root.getString("orderType"))
                        ?: throw IllegalArgumentException("审核创建订单类型无效")
                    if (type != OrderType.DINE_IN) throw IllegalArgumentException("审核创建订单仅支持桌台堂食")
                    type
                }
                "createQuickOrder" -> {
                    val type = OrderType.fromValue(root.getString("orderType"))
                        ?: throw IllegalArgumentException("审核快速订单类型无效")
                    // Quick orders accept NO_TABLE_IN or TAKE_OUT, so DINE_IN is refused here.
                    if (type !in setOf(OrderType.NO_TABLE_IN, OrderType.TAKE_OUT)) {
                        throw IllegalArgumentException("审核快速订单类型不受支持")
                    }
                    type
                }
                else -> null
            }
            // New ArrayList copies are passed, so the snapshot does not share the lists built
            // above.
            OrderApprovalContinuationSnapshot(
                actionType,
                orderType,
                ArrayList(items),
                ArrayList(packageItems)
            )
        } catch (error: IllegalArgumentException) {
            // Validation errors pass through unchanged, so their specific messages survive.
            throw error
        } catch (error: Exception) {
            // Any other failure, such as a FastJSON syntax error, is wrapped with the generic
            // parse message and kept as the cause.
            throw IllegalArgumentException("审核续跑上下文解析失败", error)
        }
    }

    /**
     * Requires each array element to be a JSON object; a null, number or string element fails with
     * its index, and an empty array returns an empty list.
     */
    private fun requireJsonObjectArray(json: String, label: String): List<JSONObject> {
        val values = JSON.parseArray(json)
            ?: throw IllegalArgumentException("审核续跑${label}数组解析失败")
        return (0 until values.size).map { index ->
            (values[index] as? JSONObject) ?: throw IllegalArgumentException("审核续跑${label}结构无效 index=$index")
        }
    }

    // 逐字段解码普通菜品快照。
    private fun decodeGoodsItem(item: JSONObject): OrderGoodsItemEntity {
        // Each field is read under a key equal to its property name, so renaming a property also
        // means changing its key here. Quantity and the count fields are read as BigDecimal, which
        // lets weighed dishes carry fractions.
        return OrderGoodsItemEntity(
            id = item.getLong("id"),
            detailId = item.getLong("detailId"),
            goodsId = item.getLong("goodsId"),
            name = item.getString("name"),
            categoryId = item.getLong("categoryId"),
            code = item.getString("code"),
            price = item.getBigDecimal("price"),
            discountPrice = item.getBigDecimal("discountPrice"),
            vipPrice = item.getBigDecimal("vipPrice"),
            discountStatus = item.getBoolean("discountStatus"),
            discountRate = item.getInteger("discountRate"),
            unitId = item.getLong("unitId"),
            stallId = item.getLong("stallId"),
            hasSpecification = item.getBoolean("hasSpecification"),
            hasIngredient = item.getBoolean("hasIngredient"),
            ingredientLimit = item.getBoolean("ingredientLimit"),
            hasPractice = item.getBoolean("hasPractice"),
            requiredPractice = item.getBoolean("requiredPractice"),
            practiceMultiple = item.getBoolean("practiceMultiple"),
            weightDishes = item.getBoolean("weightDishes"),
            exclusive = item.getBoolean("exclusive"),
            ingredientItems = item.getString("ingredientItems"),
            practiceItems = item.getString("practiceItems"),
            remark = item.getString("remark"),
            makeTime = item.getInteger("makeTime"),
            maxCount = item.getInteger("maxCount"),
            dateRange = item.getString("dateRange"),
            weekRange = item.getString("weekRange"),
            timeRange = item.getString("timeRange"),
            tempPriceChange = item.getBoolean("tempPriceChange"),
            usedDiscount = item.getBoolean("usedDiscount"),
            minCount = item.getInteger("minCount"),
            incrementCount = item.getInteger("incrementCount"),
            description = item.getString("description"),
            orderId = item.getLong("orderId"),
            categoryName = item.getString("categoryName"),
            unitName = item.getString("unitName"),
            specName = item.getString("specName"),
            serveMeal = item.getBoolean("serveMeal"),
            kdsProcess = item.getString("kdsProcess"),
            mealEndTime = item.getString("mealEndTime"),
            quantity = item.getBigDecimal("quantity"),
            mealedCount = item.getBigDecimal("mealedCount"),
            refundCount = item.getBigDecimal("refundCount"),
            deptId = item.getLong("deptId"),
            createBy = item.getString("createBy"),
            createTime = item.getString("createTime"),
            updateBy = item.getString("updateBy"),
            updateTime = item.getString("updateTime"),
            cover = item.getString("cover"),
            specId = item.getLong("specId"),
            practiceAmount = item.getBigDecimal("practiceAmount"),
            ingredientAmount = item.getBigDecimal("ingredientAmount"),
            rushStatus = item.getBoolean("rushStatus"),
            rushTime = item.getString("rushTime")
        )
    }

    /**
     * Unlike goods items, quantity, mealedCount and refundCount are read as Integer here, which
     * matches the whole-number check on package quantity.
     */
    private fun decodePackageItem(item: JSONObject): OrderPackageItemEntity {
        // Absent keys decode to null, as for goods items.
        return OrderPackageItemEntity(
            id = item.getLong("id"),
            detailId = item.getLong("detailId"),
            packageId = item.getLong("packageId"),
            code = item.getString("code"),
            name = item.getString("name"),
            status = item.getBoolean("status"),
            price = item.getBigDecimal("price"),
            categoryId = item.getLong("categoryId"),
            remark = item.getString("remark"),
            orderId = item.getLong("orderId"),
            categoryName = item.getString("categoryName"),
            serveMeal = item.getBoolean("serveMeal"),
            cover = item.getString("cover"),
            mealEndTime = item.getString("mealEndTime"),
            quantity = item.getInteger("quantity"),
            mealedCount = item.getInteger("mealedCount"),
            refundCount = item.getInteger("refundCount"),
            deptId = item.getLong("deptId"),
            items = item.getString("items"),
            createBy = item.getString("createBy"),
            createTime = item.getString("createTime"),
            updateBy = item.getString("updateBy"),
            updateTime = item.getString("updateTime"),
            kdsProcess = item.getString("kdsProcess")
        )
    }
}
