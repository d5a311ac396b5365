/*
 * Commits paid member recharges into Room and pushes their publication entries out as business
 * messages. commitPaidEntry stores the recharge fact and its publication entry inside the caller's
 * transaction. scheduleConfirmedRecharge and schedulePublication later launch coroutines on one
 * shared scope, and both call publishSuccessfulRecharge: the first makes one attempt, the second
 * retries with growing delays. Two concurrent key sets allow only one in-flight job of each kind
 * per database, scope token and payment. A RechargeBindingWatcher child cancels a job once the
 * shop binding token changes.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.member.canRetryBackendProjectionFailure
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.requireReceipt
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.math.BigDecimal
import org.json.JSONObject
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeSource
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeStore
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.data.sync.RxJavaPlugins
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object MemberRechargeLocalRepository {
    /**
     * SupervisorJob keeps one failed publication coroutine from cancelling the scope or its
     * siblings, and the IO dispatcher carries the blocking Room calls.
     */
    private val projectionScope =
        kotlinx.coroutines.CoroutineScope(
            SupervisorJob() + Dispatchers.IO + CoroutineName("MemberRechargeLocalRepository"),
        )
    /**
     * Holds the keys of in-flight schedulePublication jobs; the entry is removed on job
     * completion, so a later call for the same payment can start again.
     */
    private val activeProjectionKeys: MutableSet<RechargeProjectionKey> =
        ConcurrentHashMap.newKeySet()
    /**
     * Kept apart from activeProjectionKeys, so a confirmed one-shot run and a retrying publication
     * for the same key do not block each other.
     */
    private val activeConfirmedKeys: MutableSet<RechargeProjectionKey> =
        ConcurrentHashMap.newKeySet()
    /**
     * Five attempts: the first runs at once, and the rest wait 1 s, 5 s, 15 s and 60 s, about 81 s
     * of waiting in total.
     */
    private val RECHARGE_PROJECTION_RETRY_DELAYS_MILLIS = longArrayOf(
        0L,
        1_000L,
        5_000L,
        15_000L,
        60_000L,
    )

    /**
     * Commits a paid recharge kept under the master's pending payment [entry]: the recharge record
     * is written from the entry's input and the payment receipt, its LAN publication is prepared
     * and the pending entry removed. Runs in the caller's transaction; returns the stored record.
     */
    internal fun commitPaidEntry(
        database: CoreRoomDatabase,
        entry: CoreKeyValueEntity,
        rechargeId: Long,
        token: ShopDataScopeToken,
    ): MemberRechargeRecordEntity {
        // A missing "input" object throws JSONException, which aborts the caller's transaction
        // before anything is written.
        val input = JSONObject(entry.value).getJSONObject("input")
        val receipt = requireReceipt(rechargeId, database, token)
        val result = PayStatus.decodeResult(receipt.getJSONObject("payment"))
        // Either the decoded payment status or the receipt's verifiedStatus may confirm PAID;
        // otherwise this throws IllegalArgumentException with that message.
        require(result.payStatus == PayStatus.PAID || receipt.optString("verifiedStatus") == "PAID") {
            "RECHARGE_NOT_CONFIRMED_BY_MASTER"
        }
        // JSON nulls become Kotlin nulls, and the amount is parsed from its string form into an
        // exact BigDecimal. If the pay time cannot be converted for storage, the current UTC time
        // is used.
        val record = MemberRechargeRecordEntity(
            rechargeId,
            token.shopId,
            input.getLong("vipMemId"),
            if (input.isNull("staffId")) null else input.getLong("staffId"),
            if (input.isNull("createBy")) null else input.getString("createBy"),
            BigDecimal(input.getString("amount")),
            receipt.getString("typeCode"),
            receipt.getString("label"),
            receipt.getLong("methodId"),
            if (receipt.isNull("channelId")) null else receipt.getLong("channelId"),
            result.payNo,
            CoreTimeManager.utcDateTimeToStorage(result.payTime) ?: CoreTimeManager.currentUtcDateTime(),
            null,
        )
        // The second value of the pair is the row Room now holds, so the publication is built from
        // the stored fact rather than the candidate.
        val persisted = database.insertRechargeFact(record, token).second
        database.preparePublication(persisted, token)
        // The pending entry is deleted last; because all steps share the caller's transaction, a
        // failure earlier keeps it.
        database.coreKeyValueDao().deleteByKey(entry.key)
        return persisted
    }

    /**
     * Fire-and-forget single attempt: failures are logged and not retried, and the call returns
     * before the work runs.
     */
    internal fun scheduleConfirmedRecharge(
        paymentId: Long,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ) {
        val key = RechargeProjectionKey(
            database = database,
            shopScope = token,
            paymentId = paymentId,
        )
        if (activeConfirmedKeys.add(key).not()) return
        // If launch itself throws, the key is released at once so later calls for this payment are
        // not blocked forever.
        val childJob = try {
            projectionScope.launch {
                // This coroutine's own Job is handed to the watcher, which cancels it and any
                // running publish when the token changes.
                val current = checkNotNull(coroutineContext[Job])
                // The watcher is a child, so the parent cannot complete until it ends; the finally
                // block cancels it for that reason.
                val bindingWatcher = launch {
                    RechargeBindingWatcher(
                        current = current,
                        token = token,
                        paymentId = paymentId,
                        reason = "充值补保存绑定已失效",
                    ).watch()
                }
                try {
                    // Fails fast if the binding already changed before the watcher started
                    // observing it.
                    ShopDataScope.requireUnchanged(token)
                    publishSuccessfulRecharge(
                        database = database,
                        paymentId = paymentId,
                        shopScope = token,
                    )
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so the job ends as cancelled instead of being
                    // logged as a publish failure.
                    throw error
                } catch (error: Exception) {
                    CoreLogger.e(
                        "MemberRechargeLocalRepository",
                        "充值已到账，单笔补保存失败 token=$token paymentId=$paymentId",
                        error,
                    )
                } finally {
                    bindingWatcher.cancel()
                }
            }
        } catch (error: Exception) {
            activeConfirmedKeys.remove(key)
            RxJavaPlugins.diagnosticOrNull("recharge_confirmed_schedule") {
                com.selvero.xyxpos.core.log.CoreLogger.e(
                    "MemberRechargeLocalRepository",
                    "充值已到账，补保存调度失败 token=$token paymentId=$paymentId",
                    error,
                )
            }
            return
        }
        // Runs on normal, failed or cancelled completion, so the key is always freed once the job
        // ends.
        childJob.invokeOnCompletion {
            activeConfirmedKeys.remove(key)
        }
    }

    fun schedulePublication(
        paymentId: Long,
        database: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
    ) {
        val key = RechargeProjectionKey(
            database = database,
            shopScope = shopToken,
            paymentId = paymentId,
        )
        if (!activeProjectionKeys.add(key)) return
        projectionScope.launch {
            val parentJob = checkNotNull(coroutineContext[Job])
            val bindingFailureJob = launch {
                RechargeBindingWatcher(
                    current = parentJob,
                    token = shopToken,
                    paymentId = paymentId,
                    reason = "会员充值发布绑定已失效",
                ).watch()
            }
            try {
                // attempt runs 0 to 4 and is logged as 1 to 5.
                RECHARGE_PROJECTION_RETRY_DELAYS_MILLIS.forEachIndexed { attempt, delayMillis ->
                    if (delayMillis > 0L) delay(delayMillis)
                    // runCatching also captures CancellationException, so onFailure rethrows it to
                    // keep cancellation working.
                    runCatching {
                        ShopDataScope.requireUnchanged(shopToken)
                        publishSuccessfulRecharge(
                            database = database,
                            paymentId = paymentId,
                            shopScope = shopToken,
                        )
                    }.onSuccess {
                        bindingFailureJob.cancel()
                        // This is a non-local return out of the inline lambdas, which ends the
                        // whole coroutine after the first success.
                        return@launch
                    }.onFailure { error ->
                        if (error is CancellationException) throw error
                        com.selvero.xyxpos.core.log.CoreLogger.e(
                            "MemberRechargeLocalRepository",
                            "会员充值事实发布失败 shopId=${shopToken.shopId} paymentId=$paymentId attempt=${attempt + 1}",
                            error,
                        )
                        // 仅可重试的失败进入下一次延迟重试。
                        if (!canRetryBackendProjectionFailure(error)) {
                            bindingFailureJob.cancel()
                            return@launch
                        }
                    }
                }
            } catch (error: Throwable) {
                bindingFailureJob.cancel()
                throw error
            }
            // Reached only when all five attempts failed with retryable errors; the publication
            // entry then stays in the store.
            bindingFailureJob.cancel()
        }.invokeOnCompletion {
            activeProjectionKeys.remove(key)
        }
    }

    /**
     * Acts only while this device holds LOCAL_AUTHORITY, and otherwise throws MASTER_CHANGED.
     * Success requires that the publication entry is gone once the dispatch returns.
     */
    private suspend fun publishSuccessfulRecharge(
        database: CoreRoomDatabase,
        paymentId: Long,
        shopScope: ShopDataScopeToken,
    ) {
        val authority = OrderSyncBridge.resolveOrderMutationAuthority(shopScope)
        check(authority == OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            "MASTER_CHANGED"
        }
        // Binding checks surround each read, so a read made under a changed binding is never acted
        // on.
        ShopDataScope.requirePublishedBinding(shopScope)
        // Must match the key that preparePublication builds; for example, shop 7 and payment 42
        // give "member_recharge_publication:7:42".
        val publicationKey = "member_recharge_publication:${shopScope.shopId}:$paymentId"
        val publication = database.coreKeyValueDao().getByKey(publicationKey)
        ShopDataScope.requirePublishedBinding(shopScope)
        // A missing entry counts as already published, so a retry after an earlier success ends
        // quietly.
        if (publication == null) return
        // The handover ledger is advanced before dispatch, so it is advanced even if the dispatch
        // later fails.
        HandoverDataChangeStore.ledger.advanceCommittedChange(
            shopScope.shopId,
            HandoverDataChangeSource.MEMBER_RECHARGE,
        )
        val outboxResult = OrderSyncBridge.dispatchBusinessMessage(
            type = BusinessMessageType.MEMBER_RECHARGE_CHANGED,
            payload = publication.value,
            businessKey = "member_recharge_$paymentId",
            shopId = shopScope.shopId,
            scopeToken = shopScope,
            database = database,
        )
        ShopDataScope.requirePublishedBinding(shopScope)
        val afterRemoteAck = database.coreKeyValueDao().getByKey(publicationKey)
        ShopDataScope.requirePublishedBinding(shopScope)
        // If the entry is still present, this throws IllegalStateException with the payload and
        // dispatch result, and schedulePublication then decides whether to retry.
        check(afterRemoteAck == null) {
            "会员充值同步责任未入账 payload=${publication.value} result=$outboxResult"
        }
    }

    /**
     * Data-class equality compares all three fields, so the same payment under another database
     * instance or token counts as a separate key.
     */
    private data class RechargeProjectionKey(
        val database: CoreRoomDatabase,
        val shopScope: ShopDataScopeToken,
        val paymentId: Long,
    )

}
