/*
 * Loads a shop's business-time detail for one date through whichever side holds order-mutation
 * authority, and reads the device-type upload store without letting ordinary failures escape. With
 * remote authority, a DETAIL command is sent and its detail object is wrapped in a success
 * envelope, so the same parser handles both paths. With local authority, the detail is fetched
 * over the network, and the scope token and authority are checked again afterwards. A result is
 * returned only if the shop scope and local authority held for the whole call.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.businesstime.BusinessTimeCommands
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeDetailSnapshot
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRepository
import com.selvero.xyxpos.core.data.businesstime.parseShopBusinessTimeHistoryDetail
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import okhttp3.ResponseBody
import org.json.JSONObject
import java.util.concurrent.CancellationException
import com.selvero.xyxpos.core.network.CollectionsKt__IterablesKt

/**
 * A CancellationException is rethrown so coroutine cancellation still propagates; any other
 * exception is only logged with the token and sn, and the caller carries on.
 */
private suspend fun cleanupCrossShopUsage(token: ShopDataScopeToken, sn: String) {
    try {
        DeviceTypeUploadStore.read(DeviceDirectoryRepository.context, token)
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        CoreLogger.e(
            "DeviceDirectory",
            "跨店用途责任清理失败 token=$token sn=$sn",
            error
        )
    }
}

private suspend fun loadBusinessTimeDetail(
    token: ShopDataScopeToken,
    date: String,
): ShopBusinessTimeDetailSnapshot {
    ShopDataScope.requireUnchanged(token)
    if (OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.REMOTE_AUTHORITY) {
        val response = JSONObject()
            .put("operation", "DETAIL")
            .put("date", date)
        // The command's detail becomes {code: 0, ok: true, data: detail} text, the shape the
        // parser reads from the direct API body.
        return parseShopBusinessTimeHistoryDetail(
            token.shopId,
            JSONObject().put("code", 0).put("ok", true)
                .put(
                    "data",
                    BusinessTimeCommands.send(response, token)
                        .getJSONObject("detail")
                ).toString(),
            date
        )
    }
    // Local authority: fetch directly and make sure authority stayed local afterwards.
    ShopDataScope.requireUnchanged(token)
    // Reached only when authority was not remote; anything other than local fails here before a
    // network request is made.
    if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
        throw IllegalStateException("MASTER_UNAVAILABLE")
    }
    val text = (CollectionsKt__IterablesKt.blockingGetNetwork(
        ShopBusinessTimeRepository.apiService.getLastDetail(date)
    ) as ResponseBody)
        .use { response -> response.string() }
    val detail = parseShopBusinessTimeHistoryDetail(token.shopId, text, date)
    ShopDataScope.requireUnchanged(token)
    ShopDataScope.requireUnchanged(token)
    // If authority stopped being local while the request was in flight, the parsed detail is
    // discarded rather than returned.
    if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
        throw IllegalStateException("MASTER_UNAVAILABLE")
    }
    return detail
}
