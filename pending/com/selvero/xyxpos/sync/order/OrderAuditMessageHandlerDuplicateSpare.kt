package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The duplicate branch of OrderAuditMessageHandler: it resends a stored audit
 * result through OrderSyncTaskService.sendOrderAuditResult/finishDuplicate and reads an
 * "auditResultFingerprint" from the message body; no file of this build holds that result
 * store or fingerprint, so the handler keeps BusinessMessageHandler's default (a duplicate is
 * ignored).
 */
internal class OrderAuditMessageHandlerDuplicateSpare {
    /**
     * A duplicate only resends the stored result. If the fingerprint cannot be read, it is logged
     * and null is passed instead of failing.
     */
    suspend fun handleDuplicate(message: BusinessMessage) {
        withContext(Dispatchers.IO) {
            OrderSyncTaskService.sendOrderAuditResult(message = message) {
                it.finishDuplicate(
                    fingerprint = runCatching {
                        JSONObject(message.body).optString("auditResultFingerprint")
                    }.getOrElse { throwable ->
                        CoreLogger.w(
                            "OrderSyncTaskService",
                            "读取审核重复结果失败: ${throwable.message}",
                            throwable
                        )
                        null
                    }
                )
            }
        }
    }
}
