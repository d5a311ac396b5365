/*
 * Deletes a desk in two stages. classId 0 passes a classId 1 copy of itself to paint.commit with
 * true and returns Unit. The classId 1 run refuses a desk that still has active records for the
 * shop, throwing before any transaction opens; otherwise it deletes the entity through the DAO's
 * deletion adapter and returns 1.
 */
package com.selvero.xyxpos.core.data.desk

import androidx.room.RoomDatabase

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.generated.dao.DeskInfoDao_Impl
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

class DeskInfoDeleteAction(
    private val paint: AndroidPaint,
    private val entity: DeskInfoEntity,
    private val classId: Int,
) : () -> Any? {
    override fun invoke(): Any {
        when (classId) {
            0 -> { paint.commit(
                DeskInfoDeleteAction(
                    paint,
                    entity,
                    1
                ), true); return Unit }
            else -> { val database = paint.internalPaint as CoreRoomDatabase
            val active = database.deskRecordDao()
                .getActiveRecordsByDeskId(entity.id, (paint.internalShader as ShopDataScopeToken).shopId)
            require(active.isEmpty()) { "仍营业的餐桌不能删除 deskId=${entity.id}" }
            // Deletes the desk inside its own Room transaction
            val deskInfoDao = database.deskInfoDao() as DeskInfoDao_Impl
            val db: RoomDatabase = deskInfoDao.__db
            // Room throws here when called inside a suspending transaction.
            db.assertNotSuspendingTransaction()
            db.beginTransaction()
            try {
                deskInfoDao.__deletionAdapterOfDeskInfoEntity.handle(entity)
                db.setTransactionSuccessful()
            } finally {
                // If handle throws before setTransactionSuccessful, this endTransaction rolls the
                // delete back.
                db.endTransaction()
            }
            return 1 }
        }
    }
}
