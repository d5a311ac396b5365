package com.selvero.xyxpos.ad.ui

import com.selvero.xyxpos.ad.bean.AdFileSyncUiState
import com.selvero.xyxpos.ad.data.AdFileSyncProgress
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.ordersystem.advertisement.R

private class AdMainActivityFileSyncCollector(
    private val activity: AdMainActivity
) {
    suspend operator fun invoke(progress: AdFileSyncProgress) {
        activity.setSyncState(
            AdFileSyncUiState(
                title = CoreText.Resource(R.string.ad_synchronizing_ad_files),
                detail = CoreText.Resource(
                    R.string.ad_picture_video_format,
                    progress.imageCurrent,
                    progress.imageTotal,
                    progress.videoCurrent,
                    progress.videoTotal
                ),
                progress = (if (progress.totalCount <= 0) 0f else progress.currentIndex.toFloat() / progress.totalCount).coerceIn(0f, 1f)
            )
        )
    }
}
