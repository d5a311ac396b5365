/*
 * Holds the shop, leader, epoch and lease behind a table status snapshot. isValid requires
 * positive numbers and non-blank strings.
 */
package com.selvero.xyxpos.core.data.order

data class TableStatusSnapshotAuthority(
    val shopId: Long,
    val leaderSn: String,
    val epoch: Long,
    val leaseId: String,
) {
    val isValid: Boolean
        get() = shopId > 0L && leaderSn.isNotBlank() && epoch > 0L && leaseId.isNotBlank()
}
