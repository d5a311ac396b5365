/*
 * Coordinates payment creation intents for one shop scope: each call builds a
 * PaymentCreationIntentExecutor bound to a database and token, lets it run the creation, and, once
 * a positive remote payment id exists, schedules background repair jobs. Repairs run on one shared
 * supervisor scope on the IO dispatcher and are deduplicated per database, token, order and
 * payment key through two concurrent sets, one for binding repair and one for REMOTE_BOUND
 * risk-hold repair. A successful binding repair chains into the risk-hold repair. Marking success
 * and resolving a commit context branch on the order mutation authority: local modes go through
 * the executor, while REMOTE_AUTHORITY sends a JSON command through PayStatus.submit.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/** 管理创建意图执行与 REMOTE_BOUND 后台补偿。 */
object PaymentCreationIntentCoordinator {
    private const val TAG = "mPayment"

    /**
     * Being a data class, equality and hashing use all four fields, so two repairs collide only
     * when database, token, order and payment all match.
     */
    private data class RemoteBoundRiskHoldKey(
        val database: CoreRoomDatabase,
        val token: ShopDataScopeToken,
        val orderId: Long,
        val paymentId: Long,
    )

    /**
     * One instance is passed to every executor built here, so executors from separate calls share
     * this state.
     */
    private val executionState = PaymentCreationIntentExecutionState()
    /**
     * SupervisorJob keeps one failing repair from cancelling its siblings; nothing in this object
     * cancels the scope.
     */
    private val remoteBoundRepairScope =
        CoroutineScope(
            SupervisorJob() + Dispatchers.IO + CoroutineName("PaymentCreationIntentCoordinator"),
        )
    /**
     * Binding repairs and risk-hold repairs use separate sets, so a binding job still registered
     * under a key does not block the risk-hold job it schedules for the same key.
     */
    private val activeRemoteBoundRepairs =
        Collections.newSetFromMap(ConcurrentHashMap<RemoteBoundRiskHoldKey, Boolean>())
    private val activeRemoteBindingRepairs =
        Collections.newSetFromMap(ConcurrentHashMap<RemoteBoundRiskHoldKey, Boolean>())
    /**
     * Five attempts, each delay applied before its attempt: the first runs at once, and the fifth
     * starts about 81 s after scheduling (0 + 1 + 5 + 15 + 60 s), ignoring the time the attempts
     * themselves take.
     */
    private val REMOTE_BOUND_REPAIR_DELAYS_MILLIS = longArrayOf(0L, 1_000L, 5_000L, 15_000L, 60_000L)

    internal fun executorFor(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ): PaymentCreationIntentExecutor {
        /**
         * Checked once before the executor exists, then again in the database supplier so a token
         * that loses its published binding later fails at the point of use.
         */
        ShopDataScope.requirePublishedBinding(token)
        return PaymentCreationIntentExecutor(
            RoomPaymentCreationIntentPersistence(database, token),
            {
                ShopDataScope.requirePublishedBinding(token)
                database
            },
            { hold: PaymentCreationRiskHold ->
                OrderSyncBridge.upsertPaymentCreationRiskHold(hold, token)
            },
            { shopId: Long, orderId: Long, clearance: PaymentCreationRiskHoldClearance ->
                require(shopId == token.shopId) {
                    "支付风险锁解除店铺作用域不匹配"
                }
                OrderSyncBridge.clearPaymentCreationRiskHold(
                    orderId = orderId,
                    clearance = clearance,
                    shopToken = token,
                )
            },
            executionState,
        )
    }

    /**
     * 后台支付已成功时按退避间隔补写本地创建意图绑定，补写成功后再调度
     * REMOTE_BOUND 风险状态补偿。
     */
    internal fun enqueueConfirmedRemoteBindingRepair(
        operation: PaymentCreationOperation,
        attemptId: String,
        remotePayment: RemotePaymentResult,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ) {
        // A null or non-positive remote id leaves nothing to bind, so no job is scheduled.
        val paymentId = remotePayment.id?.takeIf { it > 0L } ?: return
        require(operation.shopId == token.shopId)
        val executor = executorFor(database, token)
        val key = RemoteBoundRiskHoldKey(
            database = database,
            token = token,
            orderId = operation.orderId,
            paymentId = paymentId,
        )
        // If a job for this key is already registered, the call returns without a new job, and
        // this call's attemptId and remotePayment are dropped.
        scheduleRepair(key, activeRemoteBindingRepairs) {
            for ((attempt, delayMillis) in
                REMOTE_BOUND_REPAIR_DELAYS_MILLIS.withIndex()) {
                if (delayMillis > 0L) delay(delayMillis)
                val remoteBound = try {
                    executor.repairConfirmedRemoteBinding(operation, attemptId, remotePayment)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    CoreLogger.e(
                        TAG,
                        "后台支付已成功，本地创建意图绑定补写异常 " +
                            "token=$token operation=$operation attemptId=$attemptId " +
                            "payment=$remotePayment attempt=${attempt + 1}",
                        error,
                    )
                    // Any other exception is logged and treated like an unbound result, moving on
                    // to the next delay.
                    false
                }
                if (remoteBound) {
                    // Scheduling goes to the risk-hold set, so the binding key, which is still
                    // registered while this job runs, does not block it.
                    enqueueRemoteBoundRiskHoldRepair(
                        executor = executor,
                        database = database,
                        token = token,
                        orderId = operation.orderId,
                        paymentId = paymentId,
                    )
                    return@scheduleRepair
                }
            }
            // Reached after all five attempts fail; when the job then ends, the key is released so
            // a later call can schedule again.
            CoreLogger.e(
                TAG,
                "后台支付已成功，本地创建意图绑定等待订单同步恢复 " +
                    "token=$token operation=$operation attemptId=$attemptId " +
                    "payment=$remotePayment",
                null,
            )
        }
    }

    /**
     * Failures from executor.execute propagate to the caller; only the later scheduling of the
     * risk-hold repair is shielded, so a created payment is still returned when that scheduling
     * throws.
     */
    internal suspend fun execute(
        operation: PaymentCreationOperation,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        runRemoteCreate: suspend CoroutineScope.() -> RemotePaymentResult,
    ): RemotePaymentResult {
        require(operation.shopId == token.shopId)
        val executor = executorFor(database, token)
        val paymentResult = executor.execute(operation, runRemoteCreate)
        val paymentId = paymentResult.id?.takeIf { it > 0L } ?: return paymentResult
        try {
            enqueueRemoteBoundRiskHoldRepair(
                executor = executor,
                database = database,
                token = token,
                orderId = operation.orderId,
                paymentId = paymentId,
            )
        } catch (error: Throwable) {
            CoreLogger.e(
                TAG,
                "后台支付已成功，REMOTE_BOUND 补偿调度失败 token=$token " +
                    "operation=$operation payment=$paymentResult",
                error,
            )
        }
        return paymentResult
    }

    /**
     * Uses the same key shape as the binding repair but its own set, so at most one risk-hold job
     * runs per key.
     */
    private fun enqueueRemoteBoundRiskHoldRepair(
        executor: PaymentCreationIntentExecutor,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        orderId: Long,
        paymentId: Long,
    ) {
        val riskHoldKey = RemoteBoundRiskHoldKey(
            database = database,
            token = token,
            orderId = orderId,
            paymentId = paymentId,
        )
        scheduleRepair(riskHoldKey, activeRemoteBoundRepairs) {
            for ((attempt, riskDelay) in
                REMOTE_BOUND_REPAIR_DELAYS_MILLIS.withIndex()) {
                if (riskDelay > 0L) delay(riskDelay)
                val riskPublished = try {
                    executor.publishRemoteBoundRiskHold(
                        shopId = token.shopId,
                        orderId = orderId,
                        paymentId = paymentId,
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    CoreLogger.e(
                        TAG,
                        "后台支付已成功，REMOTE_BOUND 风险状态补写异常 " +
                            "key=$riskHoldKey attempt=${attempt + 1}",
                        error,
                    )
                    false
                }
                // A false result is not an error: it logs a warning and waits for the next delay.
                if (riskPublished) return@scheduleRepair
                CoreLogger.w(
                    TAG,
                    "后台支付已成功，REMOTE_BOUND 风险状态尚未补齐 " +
                        "key=$riskHoldKey attempt=${attempt + 1}",
                )
            }
            CoreLogger.w(
                TAG,
                "后台支付已成功，REMOTE_BOUND 风险状态等待后续恢复 " +
                    "key=$riskHoldKey",
            )
        }
    }

    /**
     * The key is added before launching, so two concurrent callers cannot both launch; the one
     * whose add fails returns.
     */
    private fun scheduleRepair(
        key: RemoteBoundRiskHoldKey,
        activeRepairs: MutableSet<RemoteBoundRiskHoldKey>,
        action: suspend () -> Unit,
    ) {
        // The key stays registered while its repair job runs, so the same repair is never scheduled twice.
        if (!activeRepairs.add(key)) return
        val job = try {
            remoteBoundRepairScope.launch { action() }
        } catch (error: Exception) {
            // If launch throws, the key is released before rethrowing, so the failure does not
            // block future scheduling.
            activeRepairs.remove(key)
            throw error
        }
        // The handler runs on normal completion, failure and cancellation, and runs at once if the
        // job has already finished, so the key is always released.
        job.invokeOnCompletion { activeRepairs.remove(key) }
    }

    /**
     * Runs the marking on the IO dispatcher and returns whether it was applied locally or accepted
     * remotely.
     */
    suspend fun markSucceeded(
        shopId: Long,
        paymentId: Long,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase,
    ): Boolean = withContext(Dispatchers.IO) {
        markPaymentOrderSucceededWithResultingEffect(
            shopId = shopId,
            token = token,
            database = database,
            paymentId = paymentId,
        )
    }

    private suspend fun markPaymentOrderSucceededWithResultingEffect(
        shopId: Long,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase,
        paymentId: Long,
    ): Boolean {
        require(token.shopId == shopId)
        val mode = OrderSyncBridge.resolveOrderMutationAuthority(token)
        // Any mode other than REMOTE_AUTHORITY settles the intent locally as SUCCEEDED with the
        // LOCAL_PAYMENT_COMMITTED clear reason.
        if (mode != OrderMutationAuthorityMode.REMOTE_AUTHORITY) {
            return executorFor(database, token).markTerminal(
                shopId = shopId,
                paymentId = paymentId,
                targetState = PaymentCreationIntentState.SUCCEEDED,
                clearReason = PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED,
            )
        }
        // Under REMOTE_AUTHORITY the request carries only the operation name and the payment id;
        // the shop comes from the token.
        val request = JSONObject()
            .put("operation", "SUCCEEDED")
            .put("paymentId", paymentId)
        // When PayStatus.submit is null, IllegalArgumentException is thrown inside the tracked
        // block and nothing is sent.
        val response = CoreAppUpdateBusinessWork.trackSuspending(
            "payment-command shop=${token.shopId} request=$request",
        ) {
            (PayStatus.submit ?: throw IllegalArgumentException("MASTER_UNAVAILABLE"))(database, request, token)
        }
        // getBoolean throws JSONException when the response lacks a boolean accepted field.
        return response.getBoolean("accepted")
    }

    internal suspend fun requireRemoteBoundCommitContext(
        shopId: Long,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase,
        orderId: Long,
        paymentId: Long,
    ): PaymentCreationCommitContext {
        require(shopId == token.shopId) {
            "支付提交创建绑定店铺作用域不匹配"
        }
        val mode =
            OrderSyncBridge.resolveOrderMutationAuthority(token)
        if (mode != OrderMutationAuthorityMode.REMOTE_AUTHORITY) {
            val executor = executorFor(database, token)
            // Id validation happens only on the local branch; the remote branch forwards the ids
            // as given.
            require(shopId > 0L && orderId > 0L && paymentId > 0L) {
                "支付提交创建绑定身份无效"
            }
            // Resolving under the order lock keeps the context from being read while another
            // holder of that lock changes the order.
            return executor.withOrderLock(shopId, orderId) {
                executor.resolveCommitContext(shopId, paymentId, orderId)
            }
        }
        val request = JSONObject()
            .put("operation", "COMMIT_CONTEXT")
            .put("orderId", orderId)
            .put("paymentId", paymentId)
        val response = CoreAppUpdateBusinessWork.trackSuspending(
            "payment-command shop=${token.shopId} request=$request",
        ) {
            (PayStatus.submit ?: throw IllegalArgumentException("MASTER_UNAVAILABLE"))(database, request, token)
        }
        // Each required field is read with a throwing getter, and PaymentRequestSource.valueOf
        // rejects an unknown source, so a partial response raises an exception instead of a
        // half-filled context.
        val channelJson = response.getJSONObject("channel")
        return PaymentCreationCommitContext(
            clientRequestId = response.getString("clientRequestId"),
            requestFingerprint = response.getString("fingerprint"),
            source = PaymentRequestSource.valueOf(response.getString("source")),
            channelSnapshot = OrderPaymentChannelSnapshot(
                paymentMethodId = channelJson.getLong("methodId"),
                channelId = channelJson.longOrNull("channelId"),
                label = channelJson.getString("label"),
                channelTypeCode = channelJson.getString("typeCode"),
                channelType = channelJson.getString("type"),
                transactionChannelCode = channelJson.textOrNull("transactionCode"),
                scanPayment = channelJson.getBoolean("scan"),
                isAccountingPayment = channelJson.getBoolean("accounting"),
            ),
        )
    }

    /**
     * Joins the parts with the U+001F unit separator, turning null into an empty string, so ("a",
     * null, 3) becomes a, empty, 3 joined by two separators; note that null and "" hash alike.
     */
    internal fun requestFingerprint(vararg parts: Any?): String {
        val canonical = parts.joinToString("\u001F") { it?.toString().orEmpty() }
        // The SHA-256 digest of the UTF-8 bytes is 32 bytes, rendered as 64 lowercase hex
        // characters, two per byte.
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

}
