package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.jvm.internal.Ref.IntRef

internal class GoodsInfoManagerLambda55(
    private val classId: Int,
    private val sequence: Long,
    private val id: Long,
    private val database: CoreRoomDatabase,
    private val scope: ShopDataScopeToken,
    private val snapshotCount: IntRef,
) : () -> Any? {
    override fun invoke(): Any? {
        when (classId) {
            // Both branches run the delete task (GoodsInfoDeleteTask) in one Room transaction and differ only in the classId
            // passed on.
            0 -> database.runInTransaction(GoodsInfoDeleteTask(0, sequence, id, database, scope, snapshotCount))
            else -> database.runInTransaction(GoodsInfoDeleteTask(1, sequence, id, database, scope, snapshotCount))
        }
        // Gives Unit whatever the transaction returned.
        return Unit
    }
}
