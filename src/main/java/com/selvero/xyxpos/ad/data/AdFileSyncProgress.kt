package com.selvero.xyxpos.ad.data

/**
 * Progress of an online ad media sync: file [currentIndex] (1-based) of [totalCount], with the
 * running counts of downloaded, skipped (already cached), failed and removed files.
 */
data class AdFileSyncProgress(
    val currentIndex: Int,
    val totalCount: Int,
    val downloadedCount: Int,
    val skippedCount: Int,
    val failedCount: Int,
    val removedCount: Int,
)
