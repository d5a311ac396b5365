package com.selvero.xyxpos.core.data.goods

import kotlin.Pair

/**
 * Goods table rows: [Reference] points at a row and its item,
 * [Ownership] links a row to its optional parent (table, id).
 */
internal class GoodsRowOwnership {
    /**
     * Equality and hashing call item's own equals and hashCode, because item is typed Any.
     */
    data class Reference(
        val table: String,
        val id: Long?,
        val item: Any
    )

    /**
     * Unlike Reference, id is never null here.
     */
    data class Ownership(
        val table: String,
        val id: Long,
        val parent: Pair<String, Long>?
    )
}
