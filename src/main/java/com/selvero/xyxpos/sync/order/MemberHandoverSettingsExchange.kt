/*
 * Answers another node's member handover settings request with a snapshot of the shop's table
 * clear settings. handleRequest checks the origin and shop, then loads the snapshot through the
 * caller's loader. It sends a result carrying the request id back to the sender. Load failures go
 * into that result as success false.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializeConfig
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopTableClearSettingsSnapshot
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessage
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object MemberHandoverSettingsExchange {

    @JvmField
    val pending = ConcurrentHashMap<String, Any>()

    suspend fun handleRequest(
        message: BusinessMessage,
        origin: ShopSettingsOrigin,
        loadSnapshot: suspend (Boolean) -> ShopTableClearSettingsSnapshot,
        sendResult: suspend (BusinessMessageType, String, String, String) -> Unit
    ) {
        origin.requireCurrent()
        val expectedShopId = origin.request.token.shopId
        // These checks run outside the try block, so a shop mismatch or a missing requestId throws
        // to the caller and no result is sent.
        require(message.shopId == expectedShopId)
        val body = JSON.parseObject(message.body)
        require(body.getLongValue("shopId") == expectedShopId)
        val requestId = requireNotNull(body.getString("requestId"))
        require(requestId.isNotBlank())
        val result = JSONObject()
        result["requestId"] = requestId
        result["shopId"] = expectedShopId
        try {
            // For example, a message received at 5 s and checked at 40 s gives 35 s, which fails
            // the check and produces a failure result.
            val queuedAtNanos = message.receivedAtNanos
            val elapsedNanos = System.nanoTime()
            // Requests that waited in the local queue for 30 seconds or more are rejected
            require(elapsedNanos - queuedAtNanos < TimeUnit.SECONDS.toNanos(30L)) {
                "临时配置请求本机排队已超时 requestId=${message.messageId}"
            }
            val included = requireNotNull(body.getBoolean("included"))
            val snapshot = loadSnapshot(included)
            result["success"] = true
            result["snapshot"] = JSON.toJSON(snapshot, SerializeConfig.globalInstance)
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than reported, so a cancelled coroutine sends no
            // result.
            throw error
        } catch (error: Exception) {
            CoreLogger.e("MemberHandoverSettings", "门店交班配置修改失败 source=${message.sourceSn} body=${message.body}", error)
            result["success"] = false
            result["error"] = error.message
        }
        // This check is repeated because loadSnapshot may suspend, and the result is sent only
        // after it passes.
        origin.requireCurrent()
        sendResult(
            BusinessMessageType.MEMBER_HANDOVER_SETTING_RESULT,
            result.toJSONString(),
            message.sourceSn,
            requestId
        )
    }
}
