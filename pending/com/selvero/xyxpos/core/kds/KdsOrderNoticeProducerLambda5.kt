/*
 * Runs after an order mutation to turn the saved pre-command baseline into a kitchen display
 * difference record. It loads the baseline for the command, compares it with a fresh capture of
 * the order, and records the difference with an action chosen from the mutation type. It then
 * deletes the stored baseline key. When no baseline exists, it either schedules tracked follow-up
 * work or enforces requireBaseline.
 */
package com.selvero.xyxpos.core.kds

import com.selvero.xyxpos.core.base.FlowTraceUiLambda
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.ADManagerUtilLambda10

class KdsOrderNoticeProducerLambda5(
    private val strictMissing: Boolean,
    private val itemId: Long?,
    private val database: CoreRoomDatabase,
    private val entityId: Long,
    private val token: ShopDataScopeToken,
    private val requireBaseline: Boolean,
    private val commandId: String,
    private val type: OrderMutationType,
    private val withDiff: Boolean,
    private val label: String,
) : Function0<Unit> {
    override fun invoke() {
        val baseline = KdsOrderNoticeProducer.publishCommandLoadBaseline(
            orderId = entityId,
            database = database,
            scopeToken = token,
            sourceId = label,
            commandId = commandId,
        )
        // The else binds to the inner if, so the check runs whenever strictMissing is false or
        // itemId is null. In every missing-baseline branch nothing is recorded and the baseline
        // key is left untouched.
        if (baseline == null) {
            // The tracking label carries only the token and the database's identity hash code, not
            // any order data.
            if (strictMissing && itemId != null) CoreAppUpdateBusinessWork.track(
                "shop-transaction token=$token database=${System.identityHashCode(database)}",
                ADManagerUtilLambda10(database, token, FlowTraceUiLambda(5), KdsOrderNoticeProducerLambda3(
                    shopId = entityId,
                    orderId = itemId,
                    database = database,
                    scopeToken = token,
                ), 1),
            )
            else check(!requireBaseline) { "\u53a8\u623f\u63d0\u9192\u7f3a\u5c11\u539f\u64cd\u4f5c\u5feb\u7167 commandId=$commandId" }
            return
        }
        KdsOrderNoticeProducer.recordDifference(
            database = database,
            previousState = baseline,
            currentState = KdsOrderNoticeProducer.capture(database, entityId, token),
            sourceId = "order_mutation_kds_$commandId",
            scopeToken = token,
            emitKdsNotice = withDiff,
            // Only cancel and refund mutations map to a notice action.
            action = when (type.ordinal) {
                9 -> KdsNoticeAction.CANCEL_ORDER
                10 -> KdsNoticeAction.REFUND_DISH
                17 -> KdsNoticeAction.REFUND_ORDER
                else -> null
            },
            acknowledgeKdsFailure = strictMissing,
        )
        // Deletion comes after recordDifference, so if recording throws, the baseline key stays in
        // place.
        database.coreKeyValueDao().deleteByKey(KdsOrderNoticeProducer.baselineKey(token.shopId, commandId))
    }
}
