package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdPlanEntity

/** 缓存的广告计划与它的素材集合。 */
data class ADPlanCache(
    val plan: AdPlanEntity,
    val adMaterials: List<AdMaterialEntity>,
)
