/*
 * Answers id lookups for one shop. classId 0 and 2 fetch a desk model or a desk area by id. 1 and
 * any other value ask paint whether a desk still refers to the id through modelId or areaId.
 */
package com.selvero.xyxpos.core.data.desk


import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

class DeskConfigLookup(
    private val paint: AndroidPaint,
    private val classId: Int,
) : (Long) -> Any? {
    override fun invoke(id: Long): Any? {
        return when (classId) {
            0 -> (paint.internalPaint as CoreRoomDatabase).deskModelDao().getById(id, (paint.internalShader as ShopDataScopeToken).shopId)
            1 -> paint.hasDeskReference(id, "modelId")
            2 -> (paint.internalPaint as CoreRoomDatabase).deskAreaDao().getById(id, (paint.internalShader as ShopDataScopeToken).shopId)
            else -> paint.hasDeskReference(id, "areaId")
        }
    }
}
