/*
 * Handles an order audit request from the master POS. It checks that the message still matches the
 * shop scope and database it was received under. It also checks that the sender is the current
 * master and that this device is not the host. It then parses the order id from the JSON body and
 * runs handleOrderAuditRequest4 on the IO dispatcher, passing the same source check down so the
 * work can recheck it later.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class OrderAuditMessageHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        val auditSource = requireNotNull(message.receivedOrderAuditSource) {
            "审核请求缺少原接收来源 message=$message"
        }
        val sourceToken = auditSource.token
        val requestDatabase = requireNotNull(message.receivedDatabase) {
            "审核请求缺少原数据库 message=$message"
        }
        // The receive-time shop scope token must equal the audit source's token, otherwise require
        // throws.
        require(message.receivedShopScopeToken == sourceToken)
        // 确认请求来源在当前协程中仍然有效。
        val context = coroutineContext
        // The closure captures this handler's coroutine context, so even when invoked on
        // Dispatchers.IO it checks cancellation of this coroutine before checking the audit
        // source.
        val requireCurrentSource = {
            context.ensureActive()
            auditSource.requireCurrent()
        }
        requireCurrentSource()
        require(
            OrderSyncTaskService.isCurrentMasterDevice(message.sourceSn) &&
                OrderSyncTaskService.currentLocalIsHost() != true
        ) { "待审核批次必须由主 POS 下发" }
        // A body that is not JSON or lacks a long "id" field is logged and then rethrown;
        // cancellation is rethrown without logging.
        val orderId = runCatching {
            JSONObject(message.body).getLong("id")
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            CoreLogger.w(
                "OrderSyncTaskService",
                "解析审核请求失败: ${throwable.message}"
            )
            throw throwable
        }
        require(message.shopId == sourceToken.shopId) { "审核请求店铺与当前绑定不一致" }
        withContext(Dispatchers.IO) {
            handleOrderAuditRequest4(
                message = message,
                validateSource = requireCurrentSource,
                token = sourceToken,
                initiatorDatabase = requestDatabase,
                detailId = orderId
            )
        }
    }
}
