/*
 * Checks and reshapes goods JSON parsed by fastjson. Relation arrays become lists of objects, and
 * identity fields must be positive integers. Select results are normalized into an object that
 * holds goodsInfoList.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal object SingleGoodsPayload {
    /**
     * Maps each relation list field to the id field that its rows reference.
     */
    val relationReferences = mapOf(
        "assGoodsSpecificationList" to "specificationId",
        "assGoodsPracticeList" to "practiceId",
        "assGoodsIngredientList" to "ingredientId",
        "assGoodsLabelList" to "labelId"
    )

    fun relations(value: Any?, field: String): List<JSONObject> {
        // A missing or null value gives an empty list. A non-array value or a non-object row
        // throws IllegalStateException.
        val array = value ?: return emptyList()
        val rows = array as? JSONArray ?: error("商品关系字段不是数组 field=$field")
        return rows.map { it as? JSONObject ?: error("商品关系行不是对象 field=$field") }
    }

    fun requireIdentity(row: JSONObject, requirePrimaryId: Boolean) {
        if (requirePrimaryId) {
            requirePositive(row, "id")
        }
        // This call is made only for its checks, and the resolved shop id is discarded. A missing
        // or non-numeric deptId is passed as null.
        ShopDataScope.resolveIncomingShopId(row["deptId"]?.toString()?.toLongOrNull())
    }

    fun requirePositive(row: JSONObject, field: String): Long {
        // "12" and 12 both give 12. Zero, -3, a missing value or "1.5" throw.
        return row[field]?.toString()?.toLongOrNull()?.takeIf { it > 0L }
            ?: throw IllegalArgumentException("商品身份不是有效正整数 field=$field value=${row[field]}")
    }

    fun selectUnwrap(value: Any?): JSONObject = when (value) {
        is JSONArray -> JSONObject().apply { put("goodsInfoList", value) }
        is JSONObject -> when {
            // goodsInfo is tested before goodsInfoList and unwrapped recursively, so an array
            // inside goodsInfo ends up as goodsInfoList.
            value.containsKey("goodsInfo") -> selectUnwrap(
                requireNotNull(value["goodsInfo"])
            )

            value.containsKey("goodsInfoList") -> value
            value.containsKey("id") -> JSONObject().apply {
                put("goodsInfoList", JSONArray(listOf(value)))
            }

            else -> error("单菜品接口缺少目标列表")
        }

        else -> error("单菜品接口不是对象或数组")
    }
}
