/*
 * Dispatches on classId between two inventory steps over the same database, scope token and
 * snapshot collection. Step 0 registers a tracked shop transaction whose cleanup is a copy of this
 * object with classId 1, and that copy removes the dirty markers of the snapshots.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.base.FlowTraceUiLambda
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.ADManagerUtilLambda10

internal class GoodsInventoryManagerLambda1(
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
    private val collection: Collection<GoodsInventoryEntity>,
    private val classId: Int,
) : Function0<Any> {
    override fun invoke(): Any {
        when (classId) {
            0 -> {
                val flowTraceAction = FlowTraceUiLambda(8)
                // Same captured data with classId 1, so when the cleanup runs it falls into the
                // else branch below.
                val cleanupAction = GoodsInventoryManagerLambda1(database, token, collection, 1)
                CoreAppUpdateBusinessWork.track(
                    "shop-transaction token=$token database=${System.identityHashCode(database)}",
                    ADManagerUtilLambda10(database, token, flowTraceAction, cleanupAction, 1),
                )
            }
            else -> {
                // 跳过仍被本地 mutation 阻塞上报的目标，其余删除对应版本的 dirty 标记
                val targets = collection.mapTo(HashSet()) { Pair(it.targetType, it.targetId) }
                val blockedTargets = ConfirmedLocalMutation.blockedInventoryReportTargets(database, token, targets)
                val dao = database.coreKeyValueDao()
                // Deletion matches both the marker key and the snapshot version as a string, with
                // a null version sent as "0", so a marker holding any other version is left in
                // place.
                collection
                    .filter { Pair(it.targetType, it.targetId) !in blockedTargets }
                    .forEach { snapshot ->
                        dao.deleteByKeyAndValue(
                            GoodsInventoryManager.dirtyMarkerKey(snapshot),
                            (snapshot.version ?: 0).toString(),
                        )
                    }
            }
        }
        return Unit
    }
}
