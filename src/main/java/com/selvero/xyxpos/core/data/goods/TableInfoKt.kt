/*
 * Builds and reads the key-value keys of inventory dirty markers, and turns loose values into
 * BigDecimal. A key is keyPrefix(shopId) followed by targetType:targetId:itemId, and parse
 * reverses that.
 */
@file:JvmName("TableInfoKt")

package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.goods.GoodsInventoryDirtyMarker
import java.math.BigDecimal

fun keyPrefix(shopId: Long): String = "goods.inventory.dirty.v1:$shopId:"

fun markerKey(shopId: Long, targetId: Long, itemId: Long, targetType: String): String =
    "${keyPrefix(shopId)}$targetType:$targetId:$itemId"

/**
 * For shop 7, the key "goods.inventory.dirty.v1:7:GOODS:12:34" with value "2" gives a marker (7,
 * GOODS, 12, 34, 2). A target type that contains ':' splits into more than three parts and gives
 * null, as does a key of another shop or a non-integer value.
 */
internal fun parse(shopId: Long, key: String, value: String): GoodsInventoryDirtyMarker? {
    val prefix = keyPrefix(shopId)
    if (!key.startsWith(prefix)) return null
    val parts = key.removePrefix(prefix).split(":")
    if (parts.size != 3) return null
    val targetType = parts[0].takeIf { !it.isBlank() } ?: return null
    val targetId = parts[1].toLongOrNull() ?: return null
    val itemId = parts[2].toLongOrNull() ?: return null
    val markerValue = value.toIntOrNull() ?: return null
    return GoodsInventoryDirtyMarker(shopId, targetType, targetId, itemId, markerValue)
}

/**
 * A Number is parsed from its string form, so a Double 0.1 becomes 0.1 and not its binary
 * expansion. Unparsable strings and other types give null.
 */
fun parse(value: Any?): BigDecimal? = when (value) {
    is BigDecimal -> value
    is Number -> value.toString().toBigDecimalOrNull()
    is String -> value.trim().toBigDecimalOrNull()
    else -> null
}
