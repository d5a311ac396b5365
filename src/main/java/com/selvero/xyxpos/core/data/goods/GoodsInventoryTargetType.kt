package com.selvero.xyxpos.core.data.goods

/** Kind of row a stock entry counts, as stored in goods_inventory.target_type. */
enum class GoodsInventoryTargetType(val value: String) {
    GOODS("GOODS"),
    SPECIFICATION("SPEC"),
    INGREDIENT("INGREDIENT"),
    PACKAGE("PACKAGE");

    companion object {
        /** Specification stock, under the short name its stored value uses. */
        @JvmField
        val SPEC = SPECIFICATION
    }
}
