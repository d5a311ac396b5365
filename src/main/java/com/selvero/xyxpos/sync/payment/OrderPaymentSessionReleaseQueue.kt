/*
 * Keeps two kinds of rows in the core key-value table: pending payment-session releases and one
 * lease state per shop and order. `enqueue` writes a release row inside a transaction. `recover`
 * later lists every row under the shop's prefix and passes each to `attempt`. `attempt` checks the
 * row against the current shop, source and environment, calls the supplied release callback, and
 * deletes the row only after that callback returns true. `persistIfNewer` stores an encoded lease
 * state only when its version is higher and local write authority still holds; `decode` and
 * `encode` read and write that stored JSON. Each database transaction re-checks the shop scope
 * token before touching rows.
 */
package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.payment.decodeCoreRiskHold
import com.selvero.xyxpos.core.data.payment.decodePaymentRequest
import com.selvero.xyxpos.core.data.payment.optNullableString
import com.selvero.xyxpos.core.data.payment.requireNotBlank
import com.selvero.xyxpos.core.data.payment.requirePositive
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHold
import com.selvero.xyxpos.core.data.payment.encodeCoreRiskHold
import com.selvero.xyxpos.core.data.payment.encodePaymentRequest
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import org.json.JSONObject

object OrderPaymentSessionReleaseQueue {

    /**
     * A row whose release returns false or throws stays in the table, so a later `recover` call
     * tries it again; only cancellation ends the loop early.
     */
    suspend fun recover(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        sourceSn: String,
        checkpoint: () -> Unit,
        release: suspend (Long, String) -> Boolean
    ) {
        checkpoint()
        ShopDataScope.requireUnchanged(token)
        // Wraps the release so that `checkpoint` also runs just before each release and again
        // between the release returning and the row deletion in `attempt`.
        val checkpointedRelease: suspend (Long, String) -> Boolean = { orderId, sessionId ->
            checkpoint()
            release(orderId, sessionId).also { checkpoint() }
        }
        // The prefix carries the environment, so rows written under another environment are never
        // listed; for shop 12 it is "order.payment.release.v1.12." followed by the environment and
        // a dot.
        database.coreKeyValueDao().getByKeyPrefix(prefix(token.shopId)).forEach { entity ->
            checkpoint()
            try {
                // False here means the release callback declined; the row is kept unchanged.
                if (!attempt(database, token, entity, sourceSn, checkpointedRelease)) {
                    CoreLogger.w(
                        "PaymentSessionRelease",
                        "支付释放待办尚未完成 token=$token row=$entity"
                    )
                }
            } catch (error: CancellationException) {
                // Caught before the generic branch because `CancellationException` is an
                // `Exception`; without this, cancellation would be logged and the loop would go
                // on.
                throw error
            } catch (error: Exception) {
                // Validation failures from `attempt` on a malformed row land here too; they are
                // logged and the next row is processed.
                CoreLogger.e(
                    "PaymentSessionRelease",
                    "支付释放待办本轮失败，保留原身份等待后续恢复 token=$token row=$entity",
                    error
                )
            }
        }
    }

    /**
     * The key is the prefix plus "orderId.sessionId", for example "…7.s1" for order 7 and session
     * "s1". The returned entity is the one built here, whatever the store already held under that
     * key.
     */
    fun enqueue(
        orderId: Long,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        sessionId: String,
        sourceSn: String
    ): CoreKeyValueEntity {
        val shopId = token.shopId
        // Throws `IllegalArgumentException` before anything is written.
        require(orderId > 0L && sessionId.isNotBlank() && sourceSn.isNotBlank())
        val entity = CoreKeyValueEntity(
            key = "${prefix(shopId)}${orderId}.$sessionId",
            value = com.alibaba.fastjson.JSONObject().apply {
                put("shopId", shopId)
                put("orderId", orderId)
                put("sessionId", sessionId)
                put("sourceSn", sourceSn)
                // Recorded so that `attempt` refuses rows written under another environment.
                put("environment", CoreSyncEnvironment.current)
            }.toJSONString()
        )
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$token database=${System.identityHashCode(database)}"
        ) {
            database.runInTransaction(Callable<Unit> {
                // The scope is checked again inside the transaction, so the write happens only if
                // the shop scope still matches there.
                ShopDataScope.requireUnchanged(token)
                database.coreKeyValueDao().upsertIfAbsent(entity)
            })
        }
        return entity
    }

    /**
     * Returns false and keeps the row when release declines. Returns true after the delete
     * transaction. Throws when the stored fields disagree with the caller's shop, source or
     * environment.
     */
    suspend fun attempt(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        entity: CoreKeyValueEntity,
        sourceSn: String,
        release: suspend (Long, String) -> Boolean
    ): Boolean {
        ShopDataScope.requireUnchanged(token)
        val shopId = token.shopId
        // fastjson's `getLongValue` yields 0 for a missing field, so a row without "orderId" fails
        // the `orderId > 0L` check below.
        val json = JSON.parseObject(entity.value)
        val orderId = json.getLongValue("orderId")
        val sessionId = requireNotNull(json.getString("sessionId"))
        // Rebuilding the key from the value means a row whose value was copied under another key
        // is refused before release runs.
        require(
            json.getLongValue("shopId") == shopId &&
                json.getString("sourceSn") == sourceSn &&
                json.getString("environment") == CoreSyncEnvironment.current &&
                orderId > 0L &&
                sessionId.isNotBlank() &&
                entity.key == "${prefix(shopId)}$orderId.$sessionId"
        )
        // Release comes before the delete; if the delete then fails, the row survives and the next
        // `recover` calls release again for the same session.
        if (!release(orderId, sessionId)) return false
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$token database=${System.identityHashCode(database)}"
        ) {
            database.runInTransaction(Callable<Unit> {
                ShopDataScope.requireUnchanged(token)
                // Passes the value read at the start along with the key, so the delete is tied to
                // that exact value.
                database.coreKeyValueDao().deleteIfValue(entity.key, entity.value)
            })
        }
        return true
    }

    /**
     * Returns true only when the new state was written and reads back identically; returns false
     * when the stored version is not lower.
     */
    fun persistIfNewer(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        state: OrderPaymentSessionLeaseState
    ): Boolean {
        // Fails with "PAYMENT_MASTER_CHANGED" unless order mutation is under local authority and
        // the inventory write authority is still the one captured before the transaction.
        fun requireMaster(
            token: ShopDataScopeToken,
            state: OrderPaymentSessionLeaseState,
            authority: GoodsInventoryWriteAuthority
        ) {
            ShopDataScope.requireUnchanged(token)
            check(
                OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                    OrderMutationAuthorityMode.LOCAL_AUTHORITY
            ) { "PAYMENT_MASTER_CHANGED" }
            check(GoodsInventoryWriteAuthorityRegistry.currentAuthority(state.shopId) == authority) {
                "PAYMENT_MASTER_CHANGED"
            }
            GoodsInventoryWriteAuthorityRegistry.requireCurrent(authority)
        }

        val shopId = state.shopId
        requireScope(token, shopId, state.orderId)
        // Captured outside the transaction so that `requireMaster` can detect an authority change
        // between this point and the write.
        val authority = GoodsInventoryWriteAuthorityRegistry.currentAuthority(shopId)
        return CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$token database=${System.identityHashCode(database)}"
        ) {
            database.runInTransaction(Callable<Boolean> {
                ShopDataScope.requireUnchanged(token)
                requireMaster(token, state, authority)
                val dao = database.coreKeyValueDao()
                val keyValue = key(shopId, state.orderId)
                // A malformed stored body, or one for another order, throws from `decode` and
                // aborts the transaction instead of being overwritten.
                val current = dao.getByKey(keyValue)?.value?.let {
                    decode(
                        shopId = shopId,
                        expectedOrderId = state.orderId,
                        body = it
                    )
                }
                // The comparison is strict: stored version 5 with incoming 5 writes nothing and
                // returns false; incoming 6 replaces it.
                if (current == null || state.version > current.version) {
                    // Re-checked just before the upsert, after the read and decode.
                    requireMaster(token, state, authority)
                    dao.upsert(CoreKeyValueEntity(keyValue, state.encode()))
                    // Read-back comparison; true only if the stored text equals the freshly
                    // encoded state.
                    dao.getByKey(keyValue)?.value == state.encode()
                } else {
                    false
                }
            })
        }
    }

    /**
     * Every number must be positive and every string non-blank. Optional sections are built only
     * when their object is present. The shop ID comes from the caller, since the body has no
     * "shopId" field.
     */
    fun decode(shopId: Long, expectedOrderId: Long, body: String): OrderPaymentSessionLeaseState {
        require(shopId > 0L) { "支付租约状态缺少有效店铺 ID" }
        val json = JSONObject(body)
        val orderId = json.getLong("orderId").also(::requirePositive)
        val lease = json.optJSONObject("lease")?.let { raw ->
            val sessionId = raw.getString("sessionId").also { it.requireNotBlank() }
            val holderSn = raw.getString("holderSn").also { it.requireNotBlank() }
            val expiresAt = raw.getLong("expiresAtMillis").also(::requirePositive)
            OrderPaymentSessionLease(shopId, orderId, sessionId, holderSn, expiresAt)
        }
        // The core decoder reads the shared fields, its order must match the top-level one, and
        // "holderSn" and "sessionId" are read from the same object.
        val riskHold = json.optJSONObject("riskHold")?.let { raw ->
            val coreHold = raw.decodeCoreRiskHold(shopId).also { hold ->
                require(hold.orderId == orderId) { "支付风险锁状态订单不匹配" }
            }
            OrderPaymentCreationRiskHold(
                shopId = shopId,
                orderId = orderId,
                clientRequestId = coreHold.clientRequestId,
                orderRevision = coreHold.orderRevision,
                amount = coreHold.amount,
                source = coreHold.source,
                purpose = coreHold.purpose,
                requestFingerprint = coreHold.requestFingerprint,
                phase = coreHold.phase,
                remotePaymentId = coreHold.remotePaymentId,
                holderSn = raw.getString("holderSn").also { it.requireNotBlank() },
                sessionId = raw.getString("sessionId").also { it.requireNotBlank() }
            )
        }
        val lastRelease = json.optJSONObject("lastReleaseReceipt")?.let { raw ->
            OrderPaymentSessionReleaseReceipt(
                sessionId = raw.getString("sessionId").also { it.requireNotBlank() },
                holderSn = raw.getString("holderSn").also { it.requireNotBlank() },
                releasedAtMillis = raw.getLong("releasedAtMillis").also(::requirePositive)
            )
        }
        val lastRiskHoldClear = json.optJSONObject("lastRiskHoldClearReceipt")?.let { raw ->
            OrderPaymentRiskHoldClearReceipt(
                clientRequestId = raw.getString("clientRequestId").also { it.requireNotBlank() },
                reason = enumValueOf(raw.getString("clearReason")),
                remotePaymentId = if (raw.isNull("remotePaymentId") || !raw.has("remotePaymentId")) {
                    null
                } else {
                    raw.getLong("remotePaymentId")
                },
                evidenceReference = raw.optNullableString("evidenceReference"),
                holderSn = raw.optNullableString("holderSn"),
                sessionId = raw.optNullableString("sessionId"),
                authorityClear = raw.getBoolean("authorityClear"),
                clearedAtMillis = raw.getLong("clearedAtMillis").also(::requirePositive)
            )
        }
        val attempted = json.optJSONObject("paymentRequest")?.decodePaymentRequest()
        // The execution fields are only read, which fails on values of the wrong type.
        if (!json.isNull("requestId")) json.getString("requestId")
        if (!json.isNull("granted")) json.getBoolean("granted")
        return OrderPaymentSessionLeaseState(
            shopId = shopId,
            orderId = orderId,
            version = json.getLong("version").also(::requirePositive),
            updatedAtMillis = json.getLong("updatedAtMillis").also(::requirePositive),
            lease = lease,
            riskHold = riskHold,
            lastReleaseReceipt = lastRelease,
            lastRiskHoldClearReceipt = lastRiskHoldClear,
            paymentRequest = attempted
        ).also {
            // Guards against a body stored under one order's key but carrying another, for example
            // a body for order 8 read while expecting order 9.
            require(it.shopId == shopId && it.orderId == expectedOrderId) {
                "支付租约持久记录订单不匹配"
            }
        }
    }

    /**
     * The stored form that [decode] reads: the same keys, absent sections left out.
     */
    fun OrderPaymentSessionLeaseState.encode(): String {
        // `shopId` is not written; `decode` takes it from its caller.
        val json = JSONObject()
            .put("orderId", orderId)
            .put("version", version)
            .put("updatedAtMillis", updatedAtMillis)
        lease?.let {
            json.put(
                "lease",
                JSONObject().put("sessionId", it.sessionId).put("holderSn", it.holderSn)
                    .put("expiresAtMillis", it.expiresAtMillis),
            )
        }
        // Converted to the core hold so the shared encoder writes the common fields, then the two
        // lease-specific strings are added.
        riskHold?.let {
            json.put(
                "riskHold",
                encodeCoreRiskHold(
                    PaymentCreationRiskHold(
                        it.shopId, it.orderId, it.clientRequestId, it.orderRevision, it.amount, it.source,
                        it.purpose, it.requestFingerprint, it.phase, it.remotePaymentId,
                    ),
                ).put("holderSn", it.holderSn).put("sessionId", it.sessionId),
            )
        }
        lastReleaseReceipt?.let {
            json.put(
                "lastReleaseReceipt",
                JSONObject().put("sessionId", it.sessionId).put("holderSn", it.holderSn)
                    .put("releasedAtMillis", it.releasedAtMillis),
            )
        }
        // Nullable fields are written as JSON null, so these keys are always present in the stored
        // form.
        lastRiskHoldClearReceipt?.let {
            json.put(
                "lastRiskHoldClearReceipt",
                JSONObject().put("clientRequestId", it.clientRequestId)
                    .put("clearReason", it.reason.name)
                    .put("remotePaymentId", it.remotePaymentId ?: JSONObject.NULL)
                    .put("evidenceReference", it.evidenceReference ?: JSONObject.NULL)
                    .put("holderSn", it.holderSn ?: JSONObject.NULL)
                    .put("sessionId", it.sessionId ?: JSONObject.NULL)
                    .put("authorityClear", it.authorityClear)
                    .put("clearedAtMillis", it.clearedAtMillis),
            )
        }
        paymentRequest?.let { json.put("paymentRequest", encodePaymentRequest(it)) }
        return json.toString()
    }

    /**
     * Includes the environment and ends with a dot, so shop 1's prefix is not a prefix of shop
     * 12's keys.
     */
    fun prefix(shopId: Long): String =
        "order.payment.release.v1.$shopId.${CoreSyncEnvironment.current}."

    /**
     * No environment part: there is exactly one lease row per shop and order.
     */
    fun key(shopId: Long, orderId: Long): String =
        "order.payment.session.lease.v1.$shopId.$orderId"

    /**
     * Checks the values first, then the shop binding, and last that the token's scope is
     * unchanged; each check throws on failure.
     */
    fun requireScope(token: ShopDataScopeToken, shopId: Long, orderId: Long) {
        require(shopId > 0L) { "支付租约缺少有效店铺 ID" }
        require(orderId > 0L) { "支付租约缺少有效订单 ID" }
        require(shopId == token.shopId) { "支付租约与原店铺绑定不匹配" }
        ShopDataScope.requireUnchanged(token)
    }
}
