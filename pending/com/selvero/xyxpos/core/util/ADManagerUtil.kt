package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdPlanEntity

class ADManagerUtil {
    /**
     * Cached plan entries kept together with the shopId they belong to.
     */
    private data class ScopedAdCache(
        val shopId: Long,
        val targets: ArrayList<ADPlanCache>,
    )

    internal data class RemoteAdSnapshot(
        val plans: List<AdPlanEntity>,
        val materials: List<AdMaterialEntity>,
        val failures: ArrayList<Exception>,
    )
}
