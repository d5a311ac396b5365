/*
 * Builds failure callbacks, each bound to a shop scope token, that take the failed item (a marker
 * string, a key-value record, a list or a JSON record) and the error. Most only log under a fixed
 * tag with the token or its shopId. The cache-refresh and desk-marker handlers log a JSON detail
 * through ConfirmedLocalMutation.logFailure. The settlement handler also counts the failure in the
 * notification queue's round budget. Several end with ShopDataScope.requireUnchanged(token), so
 * after logging they check that the shop scope still matches the token the work started under.
 */
package com.selvero.xyxpos.core.data.sync

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.H5OrderSettlementNotificationQueue
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.data.order.Toaster

/** The outbox compaction round failed; the next valid wake-up retries it. */
internal fun outboxCompactionFailureHandler(token: ShopDataScopeToken): (String, Exception) -> Unit =
    { _, failure ->
        CoreLogger.e(
            "SyncEventLedger",
            "Outbox合并本轮失败，等待下次有效唤醒 token=$token",
            failure
        )
    }

/**
 * Puts the shopId and the raw marker into a JSON detail and logs it under the kind
 * "cache_refresh". It differs from the desk-marker handler below only in that kind.
 */
internal fun cacheRefreshFailureHandler(token: ShopDataScopeToken): (String, Exception) -> Unit =
    { raw, failure ->
        val detail = JSONObject()
        detail.put("shopId", token.shopId)
        detail.put("marker", raw)
        ConfirmedLocalMutation.logFailure("cache_refresh", detail, failure)
    }

/**
 * Uses the same detail shape as the cache refresh handler, logged under the kind
 * "settlement_desk_marker".
 */
internal fun settlementDeskMarkerFailureHandler(token: ShopDataScopeToken): (String, Exception) -> Unit =
    { raw, failure ->
        val detail = JSONObject()
        detail.put("shopId", token.shopId)
        detail.put("marker", raw)
        ConfirmedLocalMutation.logFailure("settlement_desk_marker", detail, failure)
    }

/** Counts the failed send against the round budget and logs the notification record. */
internal fun settlementNotificationFailureHandler(
    token: ShopDataScopeToken
): (CoreKeyValueEntity, Exception) -> Unit =
    { record, failure ->
        val key = record.key
        H5OrderSettlementNotificationQueue.roundBudget.failed(key, failure)
        CoreLogger.e(
            "H5SettlementNotification",
            "send failed shopId=${token.shopId} key=$key raw=${record.value}",
            failure
        )
    }

/**
 * The order ids are logged as the list's text first, so the failure is recorded before the scope
 * check runs.
 */
internal fun orderSnapshotReadFailureHandler(token: ShopDataScopeToken): (List<*>, Exception) -> Unit =
    { ids, failure ->
        CoreLogger.e("orderSync", "订单快照读取失败 shopId=${token.shopId} orderIds=$ids", failure)
        ShopDataScope.requireUnchanged(token)
    }

/**
 * The domain name is logged before the scope check, in the same order as the order snapshot
 * handler.
 */
internal fun shopCacheRefreshFailureHandler(token: ShopDataScopeToken): (String, Exception) -> Unit =
    { name, failure ->
        CoreLogger.e("ShopContext", "shop cache refresh failed shopId=${token.shopId} domain=$name", failure)
        ShopDataScope.requireUnchanged(token)
    }

/** The scope check only runs when a shop token is bound. */
internal fun cacheStepFailureHandler(token: ShopDataScopeToken?): (String, Exception) -> Unit =
    { name, failure ->
        Toaster.logSyncFailure(
            "ShopScopedData",
            "缓存步骤失败 step=$name shopId=${token?.shopId}",
            null,
            failure
        )
        if (token != null) {
            // With a null token the handler only logs, and the message shows shopId=null.
            ShopDataScope.requireUnchanged(token)
        }
    }

/**
 * Ignores the string argument and logs the whole token.
 */
internal fun deviceUnbindNoticeFailureHandler(token: ShopDataScopeToken): (String, Exception) -> Unit =
    { _, failure ->
        CoreLogger.e("DeviceUnbindNotice", "本机解绑清理未完成 token=$token", failure)
    }

/**
 * Takes a Throwable where every other handler here takes an Exception, so callers can pass
 * non-Exception errors to it.
 */
internal fun deviceUnbindCleanupFailureHandler(token: ShopDataScopeToken): (JSONObject, Throwable) -> Unit =
    { record, failure ->
        CoreLogger.e("DeviceUnbind", "解绑成功后清理失败 shopId=${token.shopId} record=$record", failure)
    }

/**
 * Logs the failed batch as the list's text together with the shopId.
 */
internal fun deviceUnbindBatchFailureHandler(token: ShopDataScopeToken): (List<*>, Exception) -> Unit =
    { batch, failure ->
        CoreLogger.e("DeviceUnbind", "解绑批次上报失败 shopId=${token.shopId} batch=$batch", failure)
    }

/**
 * Ignores both arguments and logs nothing. It only runs the scope check for the token.
 */
internal fun requireUnchangedScopeHandler(token: ShopDataScopeToken): (String, Exception) -> Unit =
    { _, _ ->
        ShopDataScope.requireUnchanged(token)
    }

/**
 * Ignores the string argument and logs only the token.
 */
internal fun staffDeletionRecoveryFailureHandler(token: ShopDataScopeToken): (String, Exception) -> Unit =
    { _, failure ->
        CoreLogger.e("OrderSyncTaskService", "用途员工删除恢复失败 token=$token", failure)
    }

/**
 * Logs the sn argument next to the full token.
 */
internal fun roleChangeReplicaRecoveryFailureHandler(token: ShopDataScopeToken): (String, Exception) -> Unit =
    { sn, failure ->
        CoreLogger.e("OrderSyncTaskService", "角色变化后副本恢复调度失败 shopToken=$token sn=$sn", failure)
    }
