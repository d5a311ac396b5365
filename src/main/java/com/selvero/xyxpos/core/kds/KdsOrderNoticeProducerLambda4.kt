/*
 * Turns a saved pre-command baseline into a kitchen display notice for move, remark-update and
 * urge mutations, and then removes the stored baseline key. A missing baseline returns early,
 * failing only when requireBaseline is set. MOVE_ORDER is handled on its own path; every other
 * type yields a remark or urge notice built from the baseline's notice state.
 */
package com.selvero.xyxpos.core.kds

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

class KdsOrderNoticeProducerLambda4(
    private val requireBaseline: Boolean,
    private val type: OrderMutationType,
    private val database: CoreRoomDatabase,
    private val commandId: String,
    private val token: ShopDataScopeToken,
    private val itemId: Long?,
    private val label: String,
    private val entityId: Long,
) : Function0<Unit> {
    override fun invoke() {
        val baseline = KdsOrderNoticeProducer.loadBaseline(
            orderId = entityId,
            database = database,
            token = token,
            rawBaseline = label,
            commandId = commandId,
        )
        if (baseline == null) {
            check(!requireBaseline) { "\u53a8\u623f\u63d0\u9192\u7f3a\u5c11\u539f\u64cd\u4f5c\u5feb\u7167 commandId=$commandId" }
            return
        }
        val sourceState = baseline.notice
        if (type == OrderMutationType.MOVE_ORDER) {
            // A MOVE_ORDER baseline must carry a move target, otherwise requireNotNull throws and
            // the baseline key is not deleted.
            val target = requireNotNull(baseline.commandMoveTarget)
            // No notice is written when the desk is unchanged or the source notice has no items,
            // but the baseline key is still deleted.
            if (sourceState.deskId != target.deskId && sourceState.items.isNotEmpty()) KdsOrderNoticeProducer.persistNotice(
                database = database,
                notice = sourceState.copy(
                    eventId = "order_mutation_kds_${commandId}_move",
                    action = KdsNoticeAction.MOVE_TABLE,
                    newTableName = target.tableName,
                ),
                token = token,
                floorReady = false,
            )
            database.coreKeyValueDao().deleteByKey(KdsOrderNoticeProducer.baselineKey(token.shopId, commandId))
            return
        }
        val items = sourceState.items.filter {
            // Only URGE_DISH with a non-null itemId narrows the list to that one item; every other
            // case keeps all baseline items.
            type != OrderMutationType.URGE_DISH || itemId == null || it.itemId == itemId
        }
        if (items.isNotEmpty()) KdsOrderNoticeProducer.persistNotice(
            database = database,
            notice = sourceState.copy(
                eventId = "order_mutation_kds_$commandId",
                action = when {
                    // Any type other than UPDATE_REMARK gets an urge action, chosen by whether
                    // itemId is null.
                    type == OrderMutationType.UPDATE_REMARK -> KdsNoticeAction.CHANGE_REMARK
                    itemId == null -> KdsNoticeAction.URGE_ORDER
                    else -> KdsNoticeAction.URGE_DISH
                },
                items = items,
            ),
            token = token,
            floorReady = false,
        )
        database.coreKeyValueDao().deleteByKey(KdsOrderNoticeProducer.baselineKey(token.shopId, commandId))
    }
}
