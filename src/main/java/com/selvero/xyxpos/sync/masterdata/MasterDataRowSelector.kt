/*
 * Pairs a column with a set of ids, and construction fails unless the set is non-empty and every
 * id is positive.
 */
package com.selvero.xyxpos.sync.masterdata

data class MasterDataRowSelector(
    @JvmField val column: MasterDataRowSelectorColumn,
    @JvmField val ids: Set<Long>
) {
    init {
        // `require` throws IllegalArgumentException, so setOf(3L, 0L) passes this check but fails
        // the next.
        require(ids.isNotEmpty()) { "\u4e3b\u6570\u636e\u5b9e\u4f53\u9009\u62e9\u5668\u4e0d\u80fd\u4e3a\u7a7a" }
        require(ids.all { it.toLong() > 0L }) { "\u4e3b\u6570\u636e\u5b9e\u4f53\u9009\u62e9\u5668\u5305\u542b\u65e0\u6548\u4e3b\u952e" }
    }
}
