/*
 * Claims backend push batches in the shared retry store and records their completion. claimMessage
 * either confirms a retry entry still owned by the same processing attempt or registers a fresh
 * entry. Each load-check-save runs under BackendPushRetryStore.storeLock. completeTargetedBatch
 * remembers successful batches in a bounded in-memory set and reports the outcome to
 * BackendPushRetryCoordinator. positiveLong and toProtocolText normalise payload fields.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreProcessIdentity

import java.util.UUID

/**
 * 后端真实推送消息的批次认领与完成处理。
 */
internal object RealDataPushMessageDispatcher {
    /**
     * Insertion-ordered keys of batches handled successfully under the current identity, guarded
     * by the set's own monitor.
     */
    private val processedBatchNos = linkedSetOf<BackendPushRetryKey>()
    val SHOP_ID_KEYS = listOf("shopId", "shop_id")

    /**
     * 已有重试项时，仅当存储中仍是同一次处理才返回它；否则登记新的处理项，
     * 同一批次已登记时返回 null。
     */
    fun claimMessage(
        context: Context,
        identity: BackendPushIdentity,
        batchNo: String,
        payload: String,
        retryEntry: BackendPushRetryEntry?,
    ): BackendPushRetryEntry? {
        // A retry entry is returned only if its attempt id is non-blank and the store still holds
        // an entry with the same key, payload and attempt id. Otherwise the result is null, and
        // this path never registers a new entry.
        if (retryEntry != null) {
            return synchronized(BackendPushRetryStore.storeLock) {
                retryEntry.takeIf { entry ->
                    !entry.processingAttemptId.isNullOrBlank() && BackendPushRetryStore
                        .load(context)
                        .entries
                        .any { (_, current) ->
                            current.key == entry.key &&
                                current.payload == entry.payload &&
                                current.processingAttemptId == entry.processingAttemptId
                        }
                }
            }
        }
        val applicationContext = context.applicationContext
        // Built outside the lock with positional values: 0, now plus 120000 ms, now, empty text, a
        // random UUID and CoreProcessIdentity.id.
        val candidate = BackendPushRetryEntry(
            identity,
            batchNo,
            payload,
            0,
            System.currentTimeMillis() + 120_000L,
            System.currentTimeMillis(),
            "",
            UUID.randomUUID().toString(),
            CoreProcessIdentity.id,
        )
        return synchronized(BackendPushRetryStore.storeLock) {
            // A non-positive shop id or blank batch number throws IllegalArgumentException inside
            // the lock, before anything is stored.
            require(identity.shopId > 0L && batchNo.isNotBlank())
            val state = BackendPushRetryStore.load(applicationContext)
            // When the key is already present, the unchanged state is saved back and null is
            // returned, so a second claim of the same batch gets nothing.
            if (state.entries.any { (_, entry) -> entry.key == candidate.key }) {
                BackendPushRetryStore.save(applicationContext, state.raw)
                null
            } else {
                state.raw.put(BackendPushRetryStore.encode(candidate))
                BackendPushRetryStore.save(applicationContext, state.raw)
                candidate
            }
        }
    }

    /**
     * 记录定向批次的处理结果并交给重试协调器完成该批次。
     */
    internal fun completeTargetedBatch(
        context: Context,
        expectedIdentity: BackendPushIdentity,
        batchNo: String,
        handlerSucceeded: Boolean,
        attemptId: String?,
    ) {
        val key = backendPushRetryKey(expectedIdentity, batchNo)
        val currentIdentity = XLog.isCurrentIdentity(context, expectedIdentity)
        // A failed handler still counts as success once the identity is no longer current. For
        // example, handler false with a changed identity gives success true and an empty reason.
        val success = handlerSucceeded || !currentIdentity
        synchronized(processedBatchNos) {
            if (handlerSucceeded && currentIdentity) {
                // At 1000 entries the whole set is cleared, not just the oldest key.
                if (processedBatchNos.size >= 1000) {
                    processedBatchNos.clear()
                }
                processedBatchNos += key
            }
        }
        val applied = BackendPushRetryCoordinator.complete(
            context,
            expectedIdentity,
            batchNo,
            success,
            attemptId,
            if (success) "" else "targeted_handler_failed_or_identity_changed",
        )
        // retryAllowed is logged as true only when the batch failed and the coordinator reports
        // the completion as applied.
        CoreLogger.i(
            "RealDataPushDispatcher",
            "stage=targeted_batch_completed shopId=${expectedIdentity.shopId} " +
                "generation=${expectedIdentity.bindingGeneration} batchNo=$batchNo " +
                "attemptId=$attemptId success=$success applied=$applied " +
                "retryAllowed=${!success && applied}",
        )
    }

    /**
     * 读取正整数字段，允许带 L/l 后缀的文本。
     */
    fun positiveLong(obj: JSONObject, key: String): Long? {
        // Example: "42L" becomes 42, while " 0", "-5" or "abc" give null. A missing key also gives
        // null through the safe calls.
        return obj.get(key)
            ?.toString()
            ?.trim()
            ?.removeSuffix("L")
            ?.removeSuffix("l")
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
    }

    /**
     * 把协议字段转换为去除首尾空白的文本，JSON 值按 JSON 文本输出。
     */
    fun toProtocolText(value: Any?): String {
        // null becomes empty text. Nested JSON objects and arrays are written with toJSONString.
        val text = when (value) {
            null -> ""
            is JSONObject -> value.toJSONString()
            is JSONArray -> value.toJSONString()
            else -> value.toString()
        }
        return text.trim()
    }
}
