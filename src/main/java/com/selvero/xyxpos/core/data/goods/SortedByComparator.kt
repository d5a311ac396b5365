/*
 * Compares two values by a mode fixed at construction. classId 0 and 1 cast both values to
 * AssPackageGoodsEntity and order them by id, 2 and 3 cast to GoodsInventoryEntity and order by
 * specId, and any other classId casts to GoodsInventoryReportItem and orders by targetType. A
 * value of any other type throws ClassCastException.
 */
package com.selvero.xyxpos.core.data.goods

class SortedByComparator(private val classId: Int) : Comparator<Any> {
    override fun compare(o1: Any?, o2: Any?): Int {
        return when (classId) {
            0 -> compareValues((o1 as AssPackageGoodsEntity).id, (o2 as AssPackageGoodsEntity).id)
            1 -> compareValues((o1 as AssPackageGoodsEntity).id, (o2 as AssPackageGoodsEntity).id)
            2 -> {
                o1 as GoodsInventoryEntity
                o2 as GoodsInventoryEntity
                compareValues(o1.specId, o2.specId)
            }

            3 -> {
                o1 as GoodsInventoryEntity
                o2 as GoodsInventoryEntity
                compareValues(o1.specId, o2.specId)
            }

            else -> {
                o1 as GoodsInventoryReportItem
                o2 as GoodsInventoryReportItem
                compareValues(o1.targetType, o2.targetType)
            }
        }
    }
}
