package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable reference of arity 1 to the companion's captureBusinessExecutionOrigin; the name and
 * signature strings must keep matching that function.
 */
object CaptureBusinessExecutionOrigin : FunctionReferenceImpl(
    1,
    DeviceControlRequestContext.Companion::class.java,
    "captureBusinessExecutionOrigin",
    "captureBusinessExecutionOrigin(Lcom/selvero/xyxpos/core/data/shop/ShopDataScopeToken;)" +
        "Lkotlin/jvm/functions/Function0;",
    1
), Function1<ShopDataScopeToken, () -> Any?> {
    override fun invoke(dataToken: ShopDataScopeToken): () -> Any? {
        // The role passed below is read from this same captured context, so both come from one
        // capture.
        val requestContext = OrderSyncTaskService.captureDeviceControlRequest(dataToken)
        return DeviceControlRequestContext.captureBusinessExecutionOrigin(
            requestContext,
            requestContext.readPublishedRole()
        )
    }
}
