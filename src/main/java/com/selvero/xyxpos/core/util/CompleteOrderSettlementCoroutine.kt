/*
 * Completes an order settlement, each step guarded by shop-scope token checks. Settlement runs
 * under an exclusive gate keyed by shop and order, and clears the cached order only when it
 * reports success. The desk-clean coroutine of the first commit's file (nothing calls it; written
 * against another version's database API) stands in CompleteOrderSettlementCoroutineSpare.kt.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.sync.encode
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.order.DeskCleaningRecordChangedException
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.permission.PosRolePermissionApiService
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.core.data.order.Toaster
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

suspend fun completeOrderSettlementCoroutine(
    shopToken: ShopDataScopeToken,
    orderId: Long,
    repository: LocalTableOrderRepository,
    source: PaymentRequestSource,
    database: CoreRoomDatabase,
    context: CoroutineContext,
    validateExecution: () -> Unit,
    expectedShopToken: ShopDataScopeToken,
): Boolean {
    // Fails before any read if the shop scope has moved away from this token.
    ShopDataScope.requireUnchanged(shopToken)
    // The key pairs shop id with order id, so the gate only serialises settlement of the same
    // order within the same shop.
    val paymentSessionKey = OrderUtil.PaymentSessionKey(shopToken.shopId, orderId)
    val loadedRecord = repository.loadDeskRecordByOrderId(orderId)
    CoreLogger.i(
        "SyncOrder", "结算入口 orderId=$orderId requireTableClear=false deskRecordId=${loadedRecord?.id} summaryNull=${true} " +
                "enteredChangeAmount=null taxDetailCount=${0} additionalDetailCount=${0} paymentLineCount=${0}"
    )
    CoreLogger.i(
        "orderSync",
        "结算入口 orderId=$orderId requireTableClear=false discountAmount=null eraseAmount=null taxAmount=null additionalFeeAmount=null serviceFeeAmount=null totalDueAmount=null originalAmount=null"
    )
    // The value returned from inside the exclusive section decides whether the cache is cleared
    // below.
    val completed = OrderUtil.paymentStateGate.runExclusive(paymentSessionKey) {
        settlementSuccess(
            repository,
            orderId,
            source,
            database,
            shopToken,
            context,
            validateExecution,
            expectedShopToken,
            loadedRecord
        )
    }
    if (completed) {
        CoreLogger.i("orderSync", "结算正式提交完成 orderId=$orderId requireTableClear=false")
        // The cached order is dropped only after a successful commit, under the shared cache lock
        // and the token's published binding; an unsuccessful settlement leaves the cache as it
        // was.
        synchronized(OrderUtil.cacheLock) {
            ShopDataScope.withPublishedBinding(shopToken) {
                OrderUtil.clearCachedOrder(shopToken, orderId)
            }
        }
    }
    return completed
}

private suspend fun settlementSuccess(
    repository: LocalTableOrderRepository,
    orderId: Long,
    source: PaymentRequestSource,
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    context: CoroutineContext,
    validateExecution: () -> Unit,
    expectedShopToken: ShopDataScopeToken,
    entity: DeskRecordEntity?
): Boolean {
    return OrderUtilCompleteOrderSettlementSuccess(
        repository,
        orderId,
        source,
        database,
        token,
        context,
        validateExecution,
        expectedShopToken,
        entity,
    ).invoke()
}
