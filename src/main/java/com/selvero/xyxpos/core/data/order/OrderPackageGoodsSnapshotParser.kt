/*
 * Turns a JSON array of package sub-dish snapshots into Item values, parsing each element on its
 * own. Blank input returns an empty list. Input that is not a JSON array is logged and also
 * returns an empty list. A bad element is logged and skipped while the other elements are kept.
 * The id fields count only when they are JSON numbers, through toCanonicalLong.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal
import org.json.JSONArray

/**
 * 套餐子菜快照解析器。
 *
 * 逐项解析 JSON 数组；整体不是合法 JSON 数组时返回空列表，
 * 单个无法解析的项记录日志后仅跳过当前项。
 */
object OrderPackageGoodsSnapshotParser {
    data class Item(
        val relationId: Long,
        val goodsId: Long,
        val goodsName: String,
        val quantity: Int,
        val price: BigDecimal,
        val stallId: Long?,
    )

    /**
     * These are the JSON keys that parse reads from each element object.
     */
    @JvmField
    val CANONICAL_FIELDS = setOf("id", "goodsId", "goodsName", "quantity", "price", "stallId")

    fun parse(raw: String?): List<Item> {
        val payload = raw?.trim().orEmpty()
        if (payload.isBlank()) return emptyList()
        val array = runCatching { JSONArray(payload) }
            .getOrElse {
                logError(
                    tag = "package_snapshot_display",
                    throwable = it,
                    message = { payload },
                )
                return emptyList()
            }
        return buildList {
            for (index in 0 until array.length()) {
                val item = runCatching {
                    val obj = array.optJSONObject(index)
                        ?: throw IllegalArgumentException("套餐子菜不是对象 index=$index")
                    // The relation id comes from the "id" key and must be a positive number;
                    // otherwise requireNotNull throws inside runCatching and this element is
                    // dropped.
                    val relationId = requireNotNull(obj.opt("id").toCanonicalLong()?.takeIf { it > 0L })
                    val goodsId = requireNotNull(obj.opt("goodsId").toCanonicalLong()?.takeIf { it > 0L })
                    // The quantity must be a positive whole number: 2 passes, but 2.5 becomes
                    // "2.5", toIntOrNull returns null, and the element is skipped.
                    val quantity = requireNotNull(
                        (obj.opt("quantity") as? Number)?.toString()
                            ?.toIntOrNull()?.takeIf { it > 0 }
                    )
                    // The price may be a number or a numeric string; a negative or unreadable
                    // price becomes ZERO instead of rejecting the element, so "-3" gives 0.
                    val price = when (val value = obj.opt("price")) {
                        is Number -> value.toString().toBigDecimalOrNull()
                        is String -> value.toBigDecimalOrNull()
                        else -> null
                    }?.takeIf { it.signum() >= 0 } ?: BigDecimal.ZERO
                    // A blank goodsName falls back to the goodsId text, and a missing or
                    // non-positive stallId becomes null.
                    Item(
                        relationId = relationId,
                        goodsId = goodsId,
                        goodsName = obj.optString("goodsName").ifBlank { goodsId.toString() },
                        quantity = quantity,
                        price = price,
                        stallId = obj.opt("stallId").toCanonicalLong()?.takeIf { it > 0L },
                    )
                }
                    .onFailure {
                        logError(
                            tag = "package_snapshot_display",
                            throwable = it,
                            message = { "index=$index raw=$payload" },
                        )
                    }
                    .getOrNull()
                // Only items that parsed are added, so input order is kept minus the failed
                // elements.
                if (item != null) add(item)
            }
        }
    }

    /**
     * 仅接受数字类型的值并转换为 Long；其他类型（包括字符串）返回 null。
     */
    fun Any?.toCanonicalLong(): Long? = (this as? Number)?.toString()?.toLongOrNull()
}

/** Logs a parse failure; the message is built only when the error is logged. */
private fun logError(tag: String, throwable: Throwable, message: () -> String) {
    com.selvero.xyxpos.core.log.CoreLogger.e(tag, message(), throwable)
}
