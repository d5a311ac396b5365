/*
 * Reads one shop-setting field of a fastjson object as an array of rows, wrapping a lone object in
 * a one-element array and failing on any other value type. It also checks that a backend
 * projection write still has the shop's current inventory write authority.
 */
@file:JvmName("TableInfoKt")

package com.selvero.xyxpos.core.data.shop

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

fun JSONObject.shopSettingRows(
    field: String,
    nullAsEmpty: Boolean = false,
    rejectMultiple: Boolean = true
): JSONArray? {
    // A missing field gives null, but a field that is present and null gives an empty array when
    // nullAsEmpty is set.
    if (!containsKey(field)) return null
    val rows = when (val value = this[field]) {
        null -> if (nullAsEmpty) JSONArray() else null
        is JSONArray -> value
        is JSONObject -> JSONArray(listOf(value))
        else -> error(
            "店铺配置字段不是对象或数组 " +
                "field=$field raw=${JSON.toJSONString(value)}"
        )
    } ?: return null
    if (rejectMultiple) {
        // By default a two-object array throws IllegalArgumentException.
        require(rows.size <= 1) { "店铺配置字段只允许一个对象 field=$field" }
    }
    return rows
}

fun requireCurrentBackendProjectionAuthority(
    expectedShopToken: ShopDataScopeToken,
    authority: GoodsInventoryWriteAuthority
) {
    require(authority.shopId == expectedShopToken.shopId) { "后台投影 leader fence 店铺不匹配" }
    // Throws IllegalStateException when the registry now holds a different authority for that
    // shop.
    check(
        GoodsInventoryWriteAuthorityRegistry.currentAuthority(authority.shopId) == authority
    ) { "后台投影主机身份已改变" }
}
