/*
 * Turns each import progress report into a sync UI state with a localized title, image and video
 * counts, and a progress fraction for the bar.
 */
package com.selvero.xyxpos.ad.ui

import com.selvero.xyxpos.ad.bean.AdFileSyncUiState
import com.selvero.xyxpos.ad.data.AdImportProgress
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.ordersystem.advertisement.R

internal class AdMainActivityFileSyncCollector(
    private val activity: AdMainActivity
) {
    suspend operator fun invoke(progress: AdImportProgress) {
        // index is zero-based, so index 4 of total 10 gives 0.5; a total of zero or less gives 0,
        // and coerceIn keeps the result within 0..1.
        activity.setSyncState(
            AdFileSyncUiState(
                title = CoreText.Resource(R.string.ad_synchronizing_ad_files),
                message = CoreText.Resource(
                    R.string.ad_picture_video_format,
                    listOf(
                        progress.imageCount,
                        progress.totalImageCount,
                        progress.videoCount,
                        progress.totalVideoCount
                    )
                ),
                progressPercent = (if (progress.total <= 0) 0f else (progress.index + 1).toFloat() / progress.total).coerceIn(0f, 1f)
            )
        )
    }
}
