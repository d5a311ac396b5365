/*
 * Asks the leader device named in the fence token for app update metadata, sending an empty JSON
 * body under the given request context.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import org.json.JSONObject

internal suspend fun captureSourceResponse(
    token: SyncLeaderFenceToken,
    context: DeviceControlRequestContext
) = OrderSyncTaskService.requestDeviceControl(
    token.leaderSn,
    "APP_UPDATE_META",
    JSONObject(),
    context
)
