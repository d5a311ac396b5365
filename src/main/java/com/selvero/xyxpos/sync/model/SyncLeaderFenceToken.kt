package com.selvero.xyxpos.sync.model

/**
 * Tokens are equal only when shop, leader, epoch and lease all match.
 */
data class SyncLeaderFenceToken(
    val shopId: Long,
    val leaderSn: String,
    val epoch: Long,
    val leaseId: String,
)
