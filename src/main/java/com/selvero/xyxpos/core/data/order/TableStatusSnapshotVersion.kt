/*
 * Construction throws IllegalArgumentException unless the authority is valid and the sequence is
 * positive.
 */
package com.selvero.xyxpos.core.data.order

data class TableStatusSnapshotVersion(
    val authority: TableStatusSnapshotAuthority,
    val sequence: Long,
) {
    init {
        require(authority.isValid && sequence > 0L)
    }
}
