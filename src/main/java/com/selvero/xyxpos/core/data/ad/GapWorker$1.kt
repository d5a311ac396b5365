package com.selvero.xyxpos.core.data.ad

/**
 * The ad-row orders the shrinker had merged into RecyclerView's `GapWorker$1` comparator: kind 10
 * orders plans and kind 11 materials, both by id (chosen: no file tells the order; the snapshot
 * and the rows read back are sorted alike before they are compared).
 */
class `GapWorker$1`(private val kind: Int) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = when (kind) {
        10 -> (a as AdPlanEntity).id.compareTo((b as AdPlanEntity).id)
        else -> (a as AdMaterialEntity).id.compareTo((b as AdMaterialEntity).id)
    }
}
