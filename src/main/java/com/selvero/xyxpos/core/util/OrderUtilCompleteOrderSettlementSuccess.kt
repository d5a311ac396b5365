/*
 * Finishes the settlement of one order after a payment. invoke checks that the coroutine context
 * is still active, runs the callback, checks the shop scope against the expected token and then
 * loads the order. It submits a COMPLETE_SETTLEMENT mutation built from that order and repeats the
 * same three checks inside submitAuthoritativeOrder's block. Only after that does it release the
 * order's payment session.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderSettlementCompletionInput
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.CoroutineContext

internal class OrderUtilCompleteOrderSettlementSuccess(
    private val repository: LocalTableOrderRepository,
    private val orderId: Long,
    private val source: PaymentRequestSource,
    private val database: CoreRoomDatabase,
    private val shopToken: ShopDataScopeToken,
    private val context: CoroutineContext,
    private val function: () -> Unit,
    private val expectedShopToken: ShopDataScopeToken,
    private val deskRecord: DeskRecordEntity?
) {
    suspend operator fun invoke(): Boolean {
        // Throws CancellationException when the context holds a cancelled job, before anything is
        // read or written.
        context.ensureActive()
        function()
        ShopDataScope.requireUnchanged(expectedShopToken)
        // A missing order returns false, with nothing submitted and no payment session released.
        val order = repository.loadOrderById(orderId) ?: return false
        // A null revision is sent as 0, a null takeNo as an empty table name and a null
        // orderSource as "cashier"; revision 7 becomes base revision 7.
        OrderUtil.submitAuthoritativeOrder(
            database = database,
            request = OrderMutationRequest(
                type = OrderMutationType.COMPLETE_SETTLEMENT,
                orderId = orderId,
                baseOrderRevision = order.revision?.toInt() ?: 0,
                expectedDeskRecordId = order.deskRecordId,
                tableName = order.takeNo.orEmpty(),
                orderSource = order.orderSource ?: "cashier",
                completionInput = OrderSettlementCompletionInput(false, null, source.value, true)
            ),
            shopToken = shopToken
        ) {
            // 提交期间再次校验执行上下文与门店作用域
            context.ensureActive()
            function()
            ShopDataScope.requireUnchanged(expectedShopToken)
        }
        // Reached only when submission returns normally, so an exception from the block leaves the
        // session unreleased here.
        OrderUtil.releasePaymentSessionIfOwned(database, orderId, shopToken)
        return true
    }
}
