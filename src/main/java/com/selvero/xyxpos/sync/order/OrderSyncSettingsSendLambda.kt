/*
 * Adapts TableClearSettingsSync.send into a suspend callback whose settings origin is fixed at
 * construction, leaving callers to supply event, sn, app version and operation id.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.BusinessMessageType

internal class OrderSyncSettingsSendLambda(
    private val origin: ShopSettingsOrigin
) : suspend (BusinessMessageType, String, String, String) -> Unit {
    override suspend fun invoke(
        event: BusinessMessageType,
        sn: String,
        appVersion: String,
        operationId: String
    ) {
        TableClearSettingsSync.send(origin, event, sn, appVersion, operationId)
    }
}
