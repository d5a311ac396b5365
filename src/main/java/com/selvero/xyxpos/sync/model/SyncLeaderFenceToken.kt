/*
 * Value tying a shop, epoch, leader serial and lease id together; generated equality compares all
 * four.
 */
package com.selvero.xyxpos.sync.model

data class SyncLeaderFenceToken(
    val shopId: Long,
    val epoch: Long,
    val leaderSn: String,
    val leaseId: String,
)
