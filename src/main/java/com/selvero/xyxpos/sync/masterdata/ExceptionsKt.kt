/*
 * Turns one goods master-data row, a map of column names to raw values, into a goods, package,
 * practice, ingredient or label entity for a shop. Each mapper calls requireShop before reading
 * anything else, then requiredId for the identities it needs, and fills the remaining fields
 * through Preconditions helpers, often given both the camelCase and snake_case column names.
 * deptId always comes from the shopId argument, which requireShop has already matched to the row.
 * A failed check throws IllegalArgumentException, so no entity is built from another shop's row or
 * from a row without a positive id.
 */
@file:JvmName("ExceptionsKt")

package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.goods.AssGoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsLabelEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsPracticeEntity
import com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeEntity
import com.selvero.xyxpos.core.network.Preconditions

/**
 * The row must carry the expected shop under deptId or dept_id. A non-positive shopId fails, so
 * shopId 0 rejects every row. A row with deptId 12 passes only for shopId 12, and a row with
 * neither key yields null, which never equals shopId.
 */
public fun requireShop(
    row: Map<String, Any?>,
    shopId: Long,
) {
    require(shopId > 0L && Preconditions.long_(row, "deptId", "dept_id") == shopId) { "商品行店铺不匹配 expected=$shopId" }
}

/**
 * Only the relation's own id must be positive. packageId, goodsId and the other fields are passed
 * on as read and are not checked here.
 */
public fun packageRelation(
    row: Map<String, Any?>,
    shopId: Long,
): AssPackageGoodsEntity {
    // The shop check runs before requiredId, so a row from another shop is reported as a shop
    // mismatch even when its id is also bad.
    requireShop(row, shopId)
    return AssPackageGoodsEntity(
        id = requiredId(row),
        deptId = shopId,
        packageId = Preconditions.long_(row, "packageId", "package_id"),
        goodsId = Preconditions.long_(row, "goodsId", "goods_id"),
        quantity = Preconditions.integer(row, "quantity"),
        price = Preconditions.decimal(row, "price"),
        goodsName = Preconditions.text(row, "goodsName", "goods_name"),
        stallId = Preconditions.long_(row, "stallId", "stall_id"),
    )
}

/**
 * Unlike packageRelation, both ends of the link, goods_id and practice_id, go through requiredId.
 * A row that names no goods or no practice throws instead of mapping.
 */
public fun practiceRelation(
    row: Map<String, Any?>,
    shopId: Long,
): AssGoodsPracticeEntity {
    requireShop(row, shopId)
    return AssGoodsPracticeEntity(
        id = requiredId(row),
        deptId = shopId,
        goodsId = requiredId(row, "goods_id", "goodsId"),
        practiceId = requiredId(row, "practice_id", "practiceId"),
        createBy = Preconditions.text(row, "create_by", "createBy"),
        createTime = Preconditions.text(row, "create_time", "createTime"),
    )
}

/**
 * The entity is built without an id of its own. Both goodsId and labelId must be positive.
 */
public fun labelRelation(
    row: Map<String, Any?>,
    shopId: Long,
): AssGoodsLabelEntity {
    requireShop(row, shopId)
    return AssGoodsLabelEntity(
        deptId = shopId,
        goodsId = requiredId(row, "goodsId", "goods_id"),
        labelId = requiredId(row, "labelId", "label_id"),
        labelName = Preconditions.text(row, "labelName", "label_name"),
    )
}

/**
 * Reads the given keys, "id" by default, and returns the value only when it is positive. A missing
 * key gives null and a value of 0 fails takeIf. Either way the exception names keys.first() and
 * the raw value from Preconditions.value, for example field=goods_id value=0.
 */
public fun requiredId(
    row: Map<String, Any?>,
    vararg keys: String = arrayOf("id"),
): Long {
    return Preconditions.long_(row, *keys)?.takeIf { value ->
        value > 0L
    } ?: throw IllegalArgumentException(
        "商品身份缺失或无效 field=${keys.first()} value=${Preconditions.value(row, *keys)}",
    )
}

/**
 * A missing name or priceType becomes an empty string and a missing categoryId becomes 0, so these
 * never come out null. The other fields keep whatever the row gives.
 */
public fun practice(
    row: Map<String, Any?>,
    shopId: Long,
): GoodsPracticeEntity {
    requireShop(row, shopId)
    return GoodsPracticeEntity(
        id = requiredId(row),
        name = Preconditions.text(row, "name").orEmpty(),
        categoryId = Preconditions.long_(row, "category_id", "categoryId") ?: 0L,
        categoryName = Preconditions.text(row, "category_name", "categoryName"),
        priceType = Preconditions.text(row, "price_type", "priceType").orEmpty(),
        price = Preconditions.decimal(row, "price"),
        status = Preconditions.boolean_(row, "status"),
        deptId = shopId,
        createBy = Preconditions.text(row, "create_by", "createBy"),
        createTime = Preconditions.text(row, "create_time", "createTime"),
        updateBy = Preconditions.text(row, "update_by", "updateBy"),
        updateTime = Preconditions.text(row, "update_time", "updateTime"),
    )
}

/**
 * Uses the same fallbacks as practice: a missing name becomes "" and a missing categoryId becomes
 * 0. The flags tempPriceChange, manualDiscount and status are read by Preconditions.boolean_ with
 * no default.
 */
public fun ingredient(
    row: Map<String, Any?>,
    shopId: Long,
): GoodsIngredientEntity {
    requireShop(row, shopId)
    return GoodsIngredientEntity(
        id = requiredId(row),
        name = Preconditions.text(row, "name").orEmpty(),
        categoryId = Preconditions.long_(row, "category_id", "categoryId") ?: 0L,
        categoryName = Preconditions.text(row, "category_name", "categoryName"),
        price = Preconditions.decimal(row, "price"),
        costPrice = Preconditions.decimal(row, "cost_price", "costPrice"),
        remark = Preconditions.text(row, "remark"),
        stallId = Preconditions.long_(row, "stallId", "stall_id"),
        tempPriceChange = Preconditions.boolean_(row, "temp_price_change", "tempPriceChange"),
        manualDiscount = Preconditions.boolean_(row, "manual_discount", "manualDiscount"),
        status = Preconditions.boolean_(row, "status"),
        image = Preconditions.text(row, "image"),
        deptId = shopId,
        stockStrategy = Preconditions.text(row, "stock_strategy", "stockStrategy"),
        createBy = Preconditions.text(row, "create_by", "createBy"),
        createTime = Preconditions.text(row, "create_time", "createTime"),
        updateBy = Preconditions.text(row, "update_by", "updateBy"),
        updateTime = Preconditions.text(row, "update_time", "updateTime"),
    )
}

/**
 * The link needs three positive ids: its own, goods_id and ingredient_id. maxCount is not checked.
 */
public fun ingredientRelation(
    row: Map<String, Any?>,
    shopId: Long,
): AssGoodsIngredientEntity {
    requireShop(row, shopId)
    return AssGoodsIngredientEntity(
        id = requiredId(row),
        deptId = shopId,
        goodsId = requiredId(row, "goods_id", "goodsId"),
        ingredientId = requiredId(row, "ingredient_id", "ingredientId"),
        maxCount = Preconditions.integer(row, "max_count", "maxCount"),
    )
}

/**
 * Only id and shop are checked. Every other column, including name, price and status, is passed on
 * as the helper reads it, with none of the name or category fallbacks that practice and ingredient
 * apply.
 */
public fun goods(
    row: Map<String, Any?>,
    shopId: Long,
): GoodsInfoEntity {
    requireShop(row, shopId)
    return GoodsInfoEntity(
        id = requiredId(row),
        categoryId = Preconditions.long_(row, "categoryId", "category_id"),
        cover = Preconditions.text(row, "cover"),
        name = Preconditions.text(row, "name"),
        code = Preconditions.text(row, "code"),
        price = Preconditions.decimal(row, "price"),
        taxes = Preconditions.decimal(row, "taxes"),
        vipPrice = Preconditions.decimal(row, "vip_price", "vipPrice"),
        discountStatus = Preconditions.boolean_(row, "discount_status", "discountStatus"),
        discountRate = Preconditions.integer(row, "discount_rate", "discountRate"),
        unitId = Preconditions.long_(row, "unitId", "unit_id"),
        stallId = Preconditions.long_(row, "stallId", "stall_id"),
        status = Preconditions.boolean_(row, "status"),
        hasSpecification = Preconditions.boolean_(row, "has_specification", "hasSpecification"),
        hasIngredient = Preconditions.boolean_(row, "has_ingredient", "hasIngredient"),
        ingredientLimit = Preconditions.boolean_(row, "ingredient_limit", "ingredientLimit"),
        hasPractice = Preconditions.boolean_(row, "has_practice", "hasPractice"),
        requiredPractice = Preconditions.boolean_(row, "required_practice", "requiredPractice"),
        practiceMultiple = Preconditions.boolean_(row, "practice_multiple", "practiceMultiple"),
        weightDishes = Preconditions.boolean_(row, "weight_dishes", "weightDishes"),
        exclusive = Preconditions.boolean_(row, "exclusive"),
        remark = Preconditions.text(row, "remark"),
        makeTime = Preconditions.integer(row, "make_time", "makeTime"),
        ingredientMaxCount = Preconditions.integer(row, "ingredient_max_count", "ingredientMaxCount"),
        dateRange = Preconditions.text(row, "date_range", "dateRange"),
        weekRange = Preconditions.text(row, "week_range", "weekRange"),
        timeRange = Preconditions.text(row, "time_range", "timeRange"),
        tempPriceChange = Preconditions.boolean_(row, "temp_price_change", "tempPriceChange"),
        usedDiscount = Preconditions.boolean_(row, "used_discount", "usedDiscount"),
        minCount = Preconditions.integer(row, "min_count", "minCount"),
        incrementCount = Preconditions.integer(row, "increment_count", "incrementCount"),
        description = Preconditions.text(row, "description"),
        stockStrategy = Preconditions.text(row, "stock_strategy", "stockStrategy"),
        deptId = shopId,
        createBy = Preconditions.text(row, "create_by", "createBy"),
        createTime = Preconditions.text(row, "create_time", "createTime"),
        updateBy = Preconditions.text(row, "update_by", "updateBy"),
        updateTime = Preconditions.text(row, "update_time", "updateTime"),
    )
}

/**
 * Packages follow the same pattern as goods: id and shop are checked and the rest is copied
 * without defaults. Its audit fields stop at createBy and createTime.
 */
public fun goodsPackage(
    row: Map<String, Any?>,
    shopId: Long,
): GoodsPackageEntity {
    requireShop(row, shopId)
    return GoodsPackageEntity(
        id = requiredId(row),
        cover = Preconditions.text(row, "cover"),
        code = Preconditions.text(row, "code"),
        name = Preconditions.text(row, "name"),
        status = Preconditions.boolean_(row, "status"),
        price = Preconditions.decimal(row, "price"),
        categoryId = Preconditions.long_(row, "categoryId", "category_id"),
        description = Preconditions.text(row, "description"),
        stockStrategy = Preconditions.text(row, "stockStrategy", "stock_strategy"),
        deptId = shopId,
        createBy = Preconditions.text(row, "createBy", "create_by"),
        createTime = Preconditions.text(row, "createTime", "create_time"),
    )
}
