package com.selvero.xyxpos.sync.order

import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal object CaptureBusinessExecutionOrigin : (ShopDataScopeToken) -> () -> Unit {
    override fun invoke(token: ShopDataScopeToken): () -> Unit {
        val deviceControlDataScope = OrderSyncTaskService.captureDeviceControlRequest(token)
        // The role is read from the same captured scope passed beside it, so both come from one
        // capture.
        return WindowInsetsControllerCompat.Impl23.captureBusinessExecutionOrigin(
            deviceControlDataScope,
            deviceControlDataScope.readPublishedRole(),
        )
    }
}
