package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext


/**
 * Callable reference of arity 1 to the companion's captureBusinessExecutionOrigin (the first
 * commit's reference object; its FunctionReferenceImpl base named
 * "captureBusinessExecutionOrigin(Lcom/selvero/xyxpos/core/data/shop/ShopDataScopeToken;)Lkotlin/jvm/functions/Function0;").
 */
object CaptureBusinessExecutionOrigin : (ShopDataScopeToken) -> () -> Unit {
    override fun invoke(dataToken: ShopDataScopeToken): () -> Unit {
        // The role passed below is read from this same captured context, so both come from one
        // capture.
        val requestContext = OrderSyncTaskService.captureDeviceControlRequest(dataToken)
        return DeviceControlRequestContext.captureBusinessExecutionOrigin(
            requestContext,
            requestContext.readPublishedRole()
        )
    }
}
