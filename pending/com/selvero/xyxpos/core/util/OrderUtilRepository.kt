package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.coroutineContext

/** The order repository OrderUtil's helpers read through (OrderUtilDispatchAction kind 0 builds it). */
private val orderUtilRepository: LocalTableOrderRepository by lazy { LocalTableOrderRepository() }

internal val OrderUtil.repository: LocalTableOrderRepository
    get() = orderUtilRepository

/**
 * Settles [orderId] locally in [database] for the shop of [dataScopeToken], paid from
 * [expectedPaymentSource]; true when the order is settled (or already was).
 */
internal suspend fun OrderUtil.completeOrderSettlement(
    database: CoreRoomDatabase,
    orderId: Long,
    expectedPaymentSource: PaymentRequestSource,
    dataScopeToken: ShopDataScopeToken,
): Boolean =
    completeOrderSettlementCoroutine(
        dataScopeToken,
        orderId,
        repository,
        expectedPaymentSource,
        database,
        coroutineContext,
        { ShopDataScope.requireUnchanged(dataScopeToken) },
        dataScopeToken,
    )
