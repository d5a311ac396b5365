/*
 * Stateless function object passing a shop scope token to Trace.captureBackendOrderRecoverySource
 * and returning its result unchanged.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal object OrderSyncTaskServiceCaptureReference : Function1<ShopDataScopeToken, Any?> {
    override fun invoke(p0: ShopDataScopeToken): Any? {
        return Trace.captureBackendOrderRecoverySource(p0)
    }
}
