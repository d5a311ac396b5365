package com.selvero.xyxpos.core.data.shop

/**
 * How the round-off of an erase configuration (ShopEraseConfigEntity.rule) moves a total to a
 * multiple of its precision: drop the remainder, round up, or round to the nearest multiple.
 * (The name ShopEraseRule stands for the shop-configuration helpers merged there.)
 */
enum class ShopEraseRoundingRule(val value: String) {
    DiscardRemainder("DISCARD_REMAINDER"),
    RoundUp("ROUND_UP"),
    RoundToNearest("ROUND_TO_NEAREST"),
}
