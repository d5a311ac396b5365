/*
 * Loads all desk models for classId 0, or all desk areas for any other value, for the shop token
 * held in paint's shader slot, using the database held in its paint slot.
 */
package com.selvero.xyxpos.core.data.desk


import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

class DeskConfigListQuery(
    private val paint: AndroidPaint,
    private val classId: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> (paint.internalPaint as CoreRoomDatabase).deskModelDao().getAll((paint.internalShader as ShopDataScopeToken).shopId)
            else -> (paint.internalPaint as CoreRoomDatabase).deskAreaDao().getAll(
                (paint.internalShader as ShopDataScopeToken).shopId
            )
        }
    }
}
