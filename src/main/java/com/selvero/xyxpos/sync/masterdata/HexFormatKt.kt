@file:JvmName("HexFormatKt")

package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.goods.GoodsCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsIngredientCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsLabelEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsSpecificationEntity
import com.selvero.xyxpos.core.data.goods.GoodsUnitEntity
import com.selvero.xyxpos.core.network.Preconditions

/**
 * The shop check runs first, so a row from another shop fails before any field is read. shopId is
 * taken from the argument, not the row, and the other fields are read through Preconditions
 * helpers by key name.
 */
fun category(row: Map<String, Any?>, shopId: Long): GoodsCategoryEntity {
    row.requireShop(shopId)
    return GoodsCategoryEntity(
        id = row.requiredId(),
        pid = Preconditions.long(row, "pid"),
        name = Preconditions.text(row, "name"),
        status = Preconditions.boolean_(row, "status"),
        sort = Preconditions.integer(row, "sort"),
        level = Preconditions.integer(row, "level"),
        deptId = shopId
    )
}

/**
 * Follows the same shop-then-id checks as the other mappers. The audit fields are looked up under
 * both the snake_case and camelCase key names, so rows from either naming style map the same way.
 */
fun ingredientCategory(
    row: Map<String, Any?>,
    l: Long
): GoodsIngredientCategoryEntity {
    row.requireShop(l)
    return GoodsIngredientCategoryEntity(
        id = row.requiredId(),
        name = Preconditions.text(row, "name"),
        deptId = l,
        createBy = Preconditions.text(row, "create_by", "createBy"),
        createTime = Preconditions.text(row, "create_time", "createTime")
    )
}

/**
 * The label type and name are read as text, and createBy and createTime accept both camelCase and
 * snake_case keys. The shop and id rules from requireShop and requiredId apply first.
 */
fun label(
    row: Map<String, Any?>,
    shopId: Long
): GoodsLabelEntity {
    row.requireShop(shopId)
    return GoodsLabelEntity(
        id = row.requiredId(),
        type = Preconditions.text(row, "type"),
        name = Preconditions.text(row, "name"),
        deptId = shopId,
        createBy = Preconditions.text(row, "createBy", "create_by"),
        createTime = Preconditions.text(row, "createTime", "create_time")
    )
}

/**
 * The larger of b and c is found first, then compared with a. For (1, 5, 3), larger is 5 and 5 is
 * returned. On ties b wins over c, and a wins over larger.
 */
@Deprecated("The standard library declares this; hidden so calls resolve to the library.", level = DeprecationLevel.HIDDEN)
fun <T : Comparable<T>> maxOf(a: T, b: T, c: T): T {
    val larger = if (b < c) c else b
    return if (a >= larger) a else larger
}

/**
 * On a tie the first argument is returned.
 */
@Deprecated("The standard library declares this; hidden so calls resolve to the library.", level = DeprecationLevel.HIDDEN)
fun <T : Comparable<T>> minOf(a: T, b: T): T = if (a <= b) a else b

fun practiceCategory(
    row: Map<String, Any?>,
    shopId: Long
): GoodsPracticeCategoryEntity {
    row.requireShop(shopId)
    return GoodsPracticeCategoryEntity(
        id = row.requiredId(),
        name = Preconditions.text(row, "name").orEmpty(),
        sort = Preconditions.integer(row, "sort"),
        deptId = shopId,
        createBy = Preconditions.text(row, "create_by", "createBy"),
        createTime = Preconditions.text(row, "create_time", "createTime")
    )
}

/**
 * shopId must be positive and equal the row's deptId or dept_id value. shopId 0 always fails, and
 * a row with deptId 12 passes only for shopId 12. A row without a readable dept value compares
 * unequal and fails.
 */
private fun Map<String, Any?>.requireShop(shopId: Long) {
    require(shopId > 0L && Preconditions.long(this, "deptId", "dept_id") == shopId) {
        "商品字典店铺不匹配 expected=$shopId"
    }
}

/**
 * A missing, unreadable, zero or negative id throws IllegalArgumentException. The message quotes
 * the raw id value to help find the bad row.
 */
private fun Map<String, Any?>.requiredId(): Long =
    Preconditions.long(this, "id")?.takeIf { it > 0L } ?: throw IllegalArgumentException(
        "商品字典身份缺失或无效 id=${Preconditions.value(this, "id")}"
    )

/**
 * The name and audit fields are read under the same shop and id rules as the other dictionary
 * mappers.
 */
fun specification(
    row: Map<String, Any?>,
    l: Long
): GoodsSpecificationEntity {
    row.requireShop(l)
    return GoodsSpecificationEntity(
        id = row.requiredId(),
        name = Preconditions.text(row, "name"),
        deptId = l,
        createBy = Preconditions.text(row, "create_by", "createBy"),
        createTime = Preconditions.text(row, "create_time", "createTime")
    )
}

/**
 * Only the name is read besides id and shop, after the same shop and id checks.
 */
fun unit(
    row: Map<String, Any?>,
    l: Long
): GoodsUnitEntity {
    row.requireShop(l)
    return GoodsUnitEntity(
        id = row.requiredId(),
        deptId = l,
        name = Preconditions.text(row, "name")
    )
}
