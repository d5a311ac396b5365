/*
 * Runs a re-report of one inventory item as a callable that returns a status string or null. With
 * classId 0 it builds a copy of itself with classId 1, runs that copy through
 * ConfirmedLocalMutation.executionGate.withLifecycle, and casts the result to String?. Any other
 * classId runs the checks directly. First it checks the scope token, then looks for blocked
 * targets, then compares snapshots, then looks for an idempotency record. Only if all of these
 * pass does it run the network step and the tracked local write.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.goods.key
import com.selvero.xyxpos.core.base.FlowTraceUiLambda
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreFlowTraceLambda
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.ADManagerUtilLambda10
import com.selvero.xyxpos.ordersystem.PosApplicationLambda
import java.math.BigDecimal

/**
 * classId picks the branch: 0 means run inside the gate's lifecycle, and any other value runs the
 * report body itself.
 */
internal class GoodsInventoryReportRepositoryLambda(
    private val token: ShopDataScopeToken,
    private val database: CoreRoomDatabase,
    private val item: GoodsInventoryReportItem,
    private val shopId: Long,
    private val request: GoodsInventoryReportRequest,
    private val targetType: GoodsInventoryTargetType,
    private val count: BigDecimal,
    private val classId: Int
) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            // 在 executionGate 的生命周期内执行 classId 1 的补报逻辑
            0 -> ConfirmedLocalMutation.executionGate.withLifecycle(
                GoodsInventoryReportRepositoryLambda(
                    token = token,
                    database = database,
                    item = item,
                    shopId = shopId,
                    request = request,
                    targetType = targetType,
                    count = count,
                    classId = 1
                )
            ) as String?
            else -> {
                // The token is checked here before any database read, and checked again after the
                // network step.
                ShopDataScope.requireUnchanged(token)
                // The query gets a one-element set holding this item's (targetType, targetId)
                // pair. Any non-empty result ends the report with the pending status, before the
                // snapshot is read.
                val pendingTargets = ConfirmedLocalMutation.blockedInventoryReportTargets(
                    database = database,
                    token = token,
                    targets = setOf(item.targetType to item.targetId)
                )
                when {
                    pendingTargets.isNotEmpty() -> "INVENTORY_MUTATION_PENDING"
                    else -> {
                        // The stored row is looked up by targetId, specId, shopId and targetType.
                        // It is then rebuilt through GoodsInventoryMode.create with a one-entity
                        // list, and single() takes the one item, so it has the same type as the
                        // sent item. If no row exists, the result is null.
                        val currentSnapshot = database.goodsInventoryDao()
                            .getBySpecId(
                                item.targetId,
                                item.specId,
                                shopId,
                                item.targetType
                            )
                            ?.let { entity ->
                                GoodsInventoryMode.create(
                                    shopId = shopId,
                                    trigger = request.trigger,
                                    inventories = listOf(entity)
                                ).items.single()
                            }
                        when {
                            // A null snapshot never equals the non-null item, so a missing row
                            // also counts as changed. For example, a count edited locally after
                            // the request was built gives the changed status, and the newer row is
                            // kept.
                            currentSnapshot != item -> {
                                CoreLogger.i(
                                    "GoodsInv",
                                    "库存补报快照已更新，保留新版本 trigger=${request.trigger} shopId=$shopId " +
                                        "sent=$item current=$currentSnapshot"
                                )
                                "INVENTORY_SNAPSHOT_CHANGED"
                            }
                            // The stored value is compared with the idempotency key built from
                            // this shop and a one-item list. If they match, the report counts as
                            // already confirmed and no network call is made.
                            database.coreKeyValueDao()
                                .getByKey(key(shopId, item))
                                ?.value == GoodsInventoryMode.buildIdempotencyKey(shopId, listOf(item)) -> {
                                CoreLogger.i(
                                    "GoodsInv",
                                    "库存版本后台已确认 trigger=${request.trigger} shopId=$shopId item=$item"
                                )
                                null
                            }
                            else -> {
                                // The network step's return value is ignored. Only the steps after
                                // it depend on it finishing.
                                ConfirmedLocalMutation.executionGate.network(
                                    CoreFlowTraceLambda(
                                        database = database,
                                        token = token,
                                        item = item,
                                        targetType = targetType,
                                        count = count,
                                        arity = 3
                                    )
                                )
                                ShopDataScope.requireUnchanged(token)
                                // The context string holds the token and the database's identity
                                // hash, so separate database instances can be told apart. The
                                // write runs FlowTraceUiLambda(5) as the before-transaction step
                                // and PosApplicationLambda as the block.
                                CoreAppUpdateBusinessWork.track(
                                    context = "shop-transaction token=$token database=${System.identityHashCode(database)}",
                                    block = ADManagerUtilLambda10(
                                        database = database,
                                        token = token,
                                        beforeTransaction = FlowTraceUiLambda(5),
                                        block = PosApplicationLambda(
                                            database = database,
                                            shopId = shopId,
                                            item = item,
                                            arity = 2
                                        ),
                                        kind = 1
                                    )
                                )
                                // A finished report returns null, the same as the
                                // already-confirmed case, so callers cannot tell the two apart by
                                // the return value.
                                null
                            }
                        }
                    }
                }
            }
        }
    }
}
