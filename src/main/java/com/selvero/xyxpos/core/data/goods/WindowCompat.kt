package com.selvero.xyxpos.core.data.goods

/**
 * Inventory row helper that callers reach as `WindowCompat` (merged by the shrinker into
 * androidx.core.view.WindowCompat).
 */
object WindowCompat {
    /** Each write of an inventory row advances its version by one; a row without one starts at 1. */
    fun nextGoodsInventoryVersion(version: Int?): Int = (version ?: 0) + 1
}
