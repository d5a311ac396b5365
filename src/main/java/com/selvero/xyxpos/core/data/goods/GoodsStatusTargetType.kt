package com.selvero.xyxpos.core.data.goods

/** Kind of row an on/off-sale status change names, with the table that holds it. */
enum class GoodsStatusTargetType(val value: String, val tableName: String) {
    GOODS_INFO("GOODS_INFO", "goods_info"),
    GOODS_PACKAGE("GOODS_PACKAGE", "goods_package"),
    ASS_GOODS_SPECIFICATION("ASS_GOODS_SPECIFICATION", "ass_goods_specification"),
    GOODS_INGREDIENT("GOODS_INGREDIENT", "goods_ingredient"),
    GOODS_PRACTICE("GOODS_PRACTICE", "goods_practice");

    companion object {
        /** Specification rows, under the name the display code uses. */
        @JvmField
        val SPECIFICATION = ASS_GOODS_SPECIFICATION

        /** Trimmed and matched ignoring case; null or no match returns null. */
        @JvmStatic
        fun fromValue(value: String?): GoodsStatusTargetType? {
            val normalized = value?.trim() ?: return null
            return entries.firstOrNull { it.value.equals(normalized, ignoreCase = true) }
        }
    }
}
