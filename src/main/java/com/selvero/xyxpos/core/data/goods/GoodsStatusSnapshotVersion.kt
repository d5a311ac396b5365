/*
 * Pairs a numeric sequence with a string term, and as a data class it compares equal only when
 * both fields match.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsStatusSnapshotVersion(
    val sequence: Long,
    val term: String,
)
