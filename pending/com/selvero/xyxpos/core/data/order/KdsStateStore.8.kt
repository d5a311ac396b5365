package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import kotlin.coroutines.CoroutineContext

/**
 * Implementing CoroutineContext.Key lets an instance be passed to CoroutineContext.get. The class
 * holds no state of its own, and all of its behaviour is in the static mappers of the companion.
 */
class KdsStateStore : CoroutineContext.Key<CoroutineContext.Element> {

    // Overloads of fields() turn each entity into an ordered map keyed by its column name.
    companion object {

        @JvmStatic
        fun fields(entity: OrderInfoDetailEntity): LinkedHashMap<String, Any?> =
            linkedMapOf(
                "id" to entity.id,
                "order_id" to entity.orderId,
                "source" to entity.source,
                "lot_num" to entity.lotNum,
                "lot_time" to entity.lotTime,
                "action" to entity.action,
                "remark" to entity.remark,
                "approve_status" to entity.approveStatus,
                "audit_name" to entity.auditName,
                "audit_time" to entity.auditTime,
                "dept_id" to entity.deptId,
                "create_by" to entity.createBy,
                "create_time" to entity.createTime,
                "update_by" to entity.updateBy,
                "update_time" to entity.updateTime,
                "source_sn" to entity.sourceSn,
            )

        // Desk keys are camel case, unlike the other entities.
        @JvmStatic
        fun fields(entity: DeskInfoEntity): LinkedHashMap<String, Any?> =
            linkedMapOf(
                "id" to entity.id,
                "name" to entity.name,
                "sort" to entity.sort,
                "status" to entity.status,
                "useStatus" to entity.useStatus,
                "areaId" to entity.areaId,
                "modelId" to entity.modelId,
                "deptId" to entity.deptId,
                "remark" to entity.remark,
            )

        /**
         * This has the same shape as the additional-record mapping. There are only create fields,
         * with no "update_by" or "update_time" entry.
         */
        @JvmStatic
        fun fields(entity: OrderTaxRecordEntity): LinkedHashMap<String, Any?> =
            linkedMapOf(
                "id" to entity.id,
                "status" to entity.status,
                "order_id" to entity.orderId,
                "tax_id" to entity.taxId,
                "tax_name" to entity.taxName,
                "tax_amount" to entity.taxAmount,
                "dept_id" to entity.deptId,
                "create_by" to entity.createBy,
                "create_time" to entity.createTime,
            )

        /**
         * This mirrors the tax-record mapping key for key, with "additional_*" in place of
         * "tax_*".
         */
        @JvmStatic
        fun fields(entity: OrderAdditionalRecordEntity): LinkedHashMap<String, Any?> =
            linkedMapOf(
                "id" to entity.id,
                "status" to entity.status,
                "order_id" to entity.orderId,
                "additional_id" to entity.additionalId,
                "additional_name" to entity.additionalName,
                "additional_amount" to entity.additionalAmount,
                "dept_id" to entity.deptId,
                "create_by" to entity.createBy,
                "create_time" to entity.createTime,
            )

        /**
         * There are only four entries and no "id" key, so get("id") on this map returns null.
         */
        @JvmStatic
        fun fields(entity: OrderProcessOrderLinkEntity): LinkedHashMap<String, Any?> =
            linkedMapOf(
                "dept_id" to entity.deptId,
                "process_id" to entity.processId,
                "order_id" to entity.orderId,
                "relation_type" to entity.relationType,
            )

        /**
         * There is no "id" key. The "version" value is copied as it stands and is not changed by
         * this mapping.
         */
        @JvmStatic
        fun fields(entity: GoodsInventoryEntity): LinkedHashMap<String, Any?> =
            linkedMapOf(
                "dept_id" to entity.deptId,
                "target_type" to entity.targetType,
                "target_id" to entity.targetId,
                "spec_id" to entity.specId,
                "is_spec" to entity.isSpec,
                "goods_name" to entity.goodsName,
                "spec_name" to entity.specName,
                "count" to entity.count,
                "version" to entity.version,
                "deduct_count" to entity.deductCount,
                "remain_today" to entity.remainToday,
                "inventory_mode" to entity.inventoryMode,
                "daily_limit" to entity.dailyLimit,
                "warning_enabled" to entity.warningEnabled,
                "warning_percent" to entity.warningPercent,
            )

        /**
         * This entity uses "created_at"/"updated_at" rather than the "create_time"/"update_time"
         * keys of the other order entities. It also has no "id" key, so detail_id comes first.
         */
        @JvmStatic
        fun fields(entity: OrderApprovalContinuationEntity): LinkedHashMap<String, Any?> =
            linkedMapOf(
                "detail_id" to entity.detailId,
                "shop_id" to entity.shopId,
                "order_id" to entity.orderId,
                "action_type" to entity.actionType,
                "context_json" to entity.contextJson,
                "state" to entity.state,
                "created_at" to entity.createdAt,
                "updated_at" to entity.updatedAt,
                "is_deleted" to entity.isDeleted,
                "deleted_at" to entity.deletedAt,
            )

        /**
         * Two keys are not simply the snake case of their property: hasPractice maps to
         * "haspractice" and kdsProcess to "kdsprocess", with no underscore. Renaming them changes
         * the keys callers look up. The iteration order follows the listed order because
         * linkedMapOf keeps insertion order.
         */
        @JvmStatic
        fun fields(entity: OrderGoodsItemEntity): LinkedHashMap<String, Any?> =
            linkedMapOf(
                "id" to entity.id,
                "detail_id" to entity.detailId,
                "goods_id" to entity.goodsId,
                "name" to entity.name,
                "category_id" to entity.categoryId,
                "code" to entity.code,
                "price" to entity.price,
                "discount_price" to entity.discountPrice,
                "vip_price" to entity.vipPrice,
                "discount_status" to entity.discountStatus,
                "discount_rate" to entity.discountRate,
                "unit_id" to entity.unitId,
                "stall_id" to entity.stallId,
                "has_specification" to entity.hasSpecification,
                "has_ingredient" to entity.hasIngredient,
                "ingredient_limit" to entity.ingredientLimit,
                "haspractice" to entity.hasPractice,
                "required_practice" to entity.requiredPractice,
                "practice_multiple" to entity.practiceMultiple,
                "weight_dishes" to entity.weightDishes,
                "exclusive" to entity.exclusive,
                "ingredient_items" to entity.ingredientItems,
                "practice_items" to entity.practiceItems,
                "remark" to entity.remark,
                "make_time" to entity.makeTime,
                "max_count" to entity.maxCount,
                "date_range" to entity.dateRange,
                "week_range" to entity.weekRange,
                "time_range" to entity.timeRange,
                "temp_price_change" to entity.tempPriceChange,
                "used_discount" to entity.usedDiscount,
                "min_count" to entity.minCount,
                "increment_count" to entity.incrementCount,
                "description" to entity.description,
                "order_id" to entity.orderId,
                "category_name" to entity.categoryName,
                "unit_name" to entity.unitName,
                "serve_meal" to entity.serveMeal,
                "kdsprocess" to entity.kdsProcess,
                "meal_end_time" to entity.mealEndTime,
                "quantity" to entity.quantity,
                "mealed_count" to entity.mealedCount,
                "refund_count" to entity.refundCount,
                "dept_id" to entity.deptId,
                "create_by" to entity.createBy,
                "create_time" to entity.createTime,
                "update_by" to entity.updateBy,
                "update_time" to entity.updateTime,
                "cover" to entity.cover,
                "spec_id" to entity.specId,
                "practice_amount" to entity.practiceAmount,
                "ingredient_amount" to entity.ingredientAmount,
                "rush_status" to entity.rushStatus,
                "rush_time" to entity.rushTime,
                "spec_name" to entity.specName,
            )

        /**
         * The "items" entry holds the entity's items value as held, without flattening it into
         * separate keys. There are no spec keys, unlike the goods item mapping.
         */
        @JvmStatic
        fun fields(entity: OrderPackageItemEntity): LinkedHashMap<String, Any?> =
            linkedMapOf(
                "id" to entity.id,
                "detail_id" to entity.detailId,
                "package_id" to entity.packageId,
                "code" to entity.code,
                "name" to entity.name,
                "status" to entity.status,
                "price" to entity.price,
                "category_id" to entity.categoryId,
                "remark" to entity.remark,
                "order_id" to entity.orderId,
                "category_name" to entity.categoryName,
                "serve_meal" to entity.serveMeal,
                "cover" to entity.cover,
                "meal_end_time" to entity.mealEndTime,
                "quantity" to entity.quantity,
                "mealed_count" to entity.mealedCount,
                "refund_count" to entity.refundCount,
                "dept_id" to entity.deptId,
                "items" to entity.items,
                "create_by" to entity.createBy,
                "create_time" to entity.createTime,
                "update_by" to entity.updateBy,
                "update_time" to entity.updateTime,
                "kdsprocess" to entity.kdsProcess,
            )
    }
}
