/*
 * Orders plans or materials for sorting, with classId choosing the key: plan id for 0 and 2,
 * material id for 1, and otherwise material sortOrder, where null counts as Int.MAX_VALUE and so
 * sorts last.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdPlanEntity
import kotlin.comparisons.compareValues

private class ADManagerUtilParseRemoteSnapshotSortedBy1(
    private val classId: Int,
) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (classId) {
        0 -> compareValues((a as AdPlanEntity).id, (b as AdPlanEntity).id)
        1 -> compareValues((a as AdMaterialEntity).id, (b as AdMaterialEntity).id)
        2 -> compareValues((a as AdPlanEntity).id, (b as AdPlanEntity).id)
        else -> compareValues((a as AdMaterialEntity).sortOrder ?: Int.MAX_VALUE, (b as AdMaterialEntity).sortOrder ?: Int.MAX_VALUE)
    }
}
