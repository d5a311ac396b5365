/*
 * Drains stored H5 settlement notifications page by page and pushes each one to the backend.
 * sendPending holds a mutex, checks the host provider flag and backend access, captures a shop
 * lease, then reads 20 key-value records per page by key prefix, resuming after the last key read.
 * Every database read and write, and the check before each push, goes through that lease via
 * ShopDataScope. roundBudget is shared between the scan, counted under "scan", and each record
 * key; a count at MAX_ATTEMPTS_PER_SCAN blocks the scan or skips the record until a success
 * removes it.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.goods.key
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreOnlineCapability
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import kotlinx.coroutines.CoroutineName
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * H5 正常收款通知队列：按页扫描待发送记录并投递通知，扫描失败次数受轮次预算限制。
 */
object H5OrderSettlementNotificationQueue {
    /**
     * Compared against counts in roundBudget.map: at 3, sendPending returns at once for "scan", or
     * the record is filtered out.
     */
    private const val MAX_ATTEMPTS_PER_SCAN = 3

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings in this scope.
     */
    internal val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("H5OrderSettlementNotificationQueue"),
    )
    private val started = AtomicBoolean(false)
    /**
     * Serializes drains so two callers never page through and send the same records at once.
     */
    private val drainMutex = Mutex()
    val roundBudget = AttemptBudget(MAX_ATTEMPTS_PER_SCAN)

    internal suspend fun sendPending() {
        drainMutex.withLock {
            // A null isHostProvider counts as false, so the drain quietly does nothing.
            if (OrderSyncBridge.isHostProvider?.invoke() != true || !CoreOnlineCapability.canUseBackend()) return
            val lease = ShopDataScope.captureTokenOrNull() ?: return
            if ((roundBudget.map["scan"] ?: 0) >= MAX_ATTEMPTS_PER_SCAN) return
            try {
                val source = CoreDatabaseManager.getDatabase().coreKeyValueDao()
                var offset = ""
                while (true) {
                    val records = ShopDataScope.withUnchanged(lease) {
                        source.getByKeyPrefixPage(20, H5OrderSettlementNotificationKeys.RECORD_PREFIX, offset)
                    }
                    // An empty page ends the scan.
                    if (records.isEmpty()) break
                    // 跳过本轮已达到重试上限的记录
                    val budgetedRecords = records.filterNot { record -> (roundBudget.map[record.key] ?: 0) >= MAX_ATTEMPTS_PER_SCAN }
                    // budgetedRecords may be empty; paging still advances because offset comes
                    // from the unfiltered page.
                    deliverH5SettlementNotifications(
                        records = budgetedRecords,
                        shopId = lease.shopId,
                        onAttempt = { _, _ -> ShopDataScope.requireUnchanged(lease) },
                        markAttemptStarted = { record -> ShopDataScope.withUnchanged(lease) { source.upsert(record) } },
                        markRemoteDelivered = { key ->
                            ShopDataScope.withUnchanged(lease) {
                                CoreDatabaseManager.getDatabase().coreKeyValueDao().deleteByKey(key)
                            }
                        },
                    )
                    // A full page of 20 leads to another query after its last key; a shorter page,
                    // e.g. 7 records, is the last one.
                    offset = records.last().key
                    if (records.size != 20) break
                }
                // Reached only when every page was read without an exception, so the scan failure
                // count is cleared.
                roundBudget.map.remove("scan")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Failures while paging or checking the lease add one scan failure.
                roundBudget.failed("scan", error)
                CoreLogger.e("H5SettlementNotification", "scan failed shopId=${lease.shopId}", error)
            }
        }
    }
    /**
     * Sends each queued notification of [shopId] to the backend's H5 push. Before the call the
     * record is written back with its attempt count; a notification the backend accepts is removed
     * through [markRemoteDelivered]. A failed record counts against the round budget and the
     * others still go out.
     */
    private fun deliverH5SettlementNotifications(
        records: List<CoreKeyValueEntity>,
        shopId: Long,
        onAttempt: (CoreKeyValueEntity, Int) -> Unit,
        markAttemptStarted: (CoreKeyValueEntity) -> Unit,
        markRemoteDelivered: (String) -> Unit,
    ) {
        for (record in records) {
            try {
                // A failure in these require calls is caught below, and the record stays stored.
                val value = requireNotNull(JSON.parseObject(record.value)) { "H5结算通知记录为空 key=${record.key}" }
                require(value.getLongValue("shopId") == shopId) { "H5结算通知店铺不一致 key=${record.key}" }
                val payload = requireNotNull(value.getString("payload")?.takeIf { it.isNotBlank() }) {
                    "H5结算通知缺少内容 key=${record.key}"
                }
                // A missing "attempts" field reads as 0, so the first send is attempt 1.
                val attempt = value.getIntValue("attempts") + 1
                // Runs the lease check before anything is written for this record.
                onAttempt(record, attempt)
                value["attempts"] = attempt
                value["lastAttemptAt"] = System.currentTimeMillis()
                // The raised attempt count is stored before the network call, so it survives a
                // failed or interrupted send.
                markAttemptStarted(CoreKeyValueEntity(record.key, value.toJSONString()))
                val text = CoreNetwork.createService(H5OrderNotificationRemoteRepository.Api::class.java, CoreNetwork.defaultConfig.defaultBaseUrl)
                    .pushH5(payload.toRequestBody(CoreRequestBodyFactory.JSON_MEDIA_TYPE))
                    .timeout(10L, TimeUnit.SECONDS)
                    .blockingGet()
                    .use { it.string() }
                val response = JSON.parseObject(text)
                // Only code 1 means accepted; a null body or any other code fails the record.
                check(response != null && response.getIntValue("code") == 1) {
                    "H5结算通知被拒绝 key=${record.key} msg=${response?.getString("msg")}"
                }
                markRemoteDelivered(record.key)
                // Success clears this key's failure count.
                roundBudget.map.remove(record.key)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                roundBudget.failed(record.key, error)
                CoreLogger.e("H5SettlementNotification", "send failed shopId=$shopId key=${record.key} raw=${record.value}", error)
            }
        }
    }
}
