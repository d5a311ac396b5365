package com.selvero.xyxpos.core.data.payment

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderPaymentSummaryPolicy
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import java.math.BigDecimal
import org.json.JSONObject

/** State of one order payment as stored in order_payment.pay_status. */
enum class PayStatus(val value: String) {
    UNPAID("UNPAID"),
    PAID("PAID"),
    REFUND("REFUND"),
    CANCEL("CANCEL");

    /** A paid, refunded or cancelled payment does not change any more. */
    fun isTerminal(): Boolean = this != UNPAID

    /** The payment was taken back: refunded or cancelled. */
    fun isReversed(): Boolean = this == REFUND || this == CANCEL

    companion object {
        /**
         * The QRIS pending sessions of one shop: one entry `session_v2_<orderId>` per order, its
         * value the session as JSON with the remote payment under "remotePayment".
         */
        @JvmStatic
        fun preferences(shopId: Long): SharedPreferences {
            require(shopId > 0L) { "QRIS 会话缺少有效店铺编号" }
            val context = CoreDatabaseManager.applicationContext
                ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
            return context.getSharedPreferences("qris_pending_sessions_$shopId", Context.MODE_PRIVATE)
        }

        /**
         * Removes the order's stored session when it belongs to [paymentId]; a session of another
         * payment of the order stays. True when one was removed.
         */
        @JvmStatic
        fun removeFromPreferences(shopId: Long, orderId: Long, paymentId: Long, preferences: SharedPreferences): Boolean {
            require(shopId > 0L && orderId > 0L && paymentId > 0L)
            val key = "session_v2_$orderId"
            val raw = preferences.getString(key, null) ?: return false
            val storedPaymentId = JSONObject(raw).optJSONObject("remotePayment")?.optLong("id")
            if (storedPaymentId != paymentId) return false
            check(preferences.edit().remove(key).commit()) { "QRIS 会话删除失败 shopId=$shopId orderId=$orderId" }
            return true
        }

        /**
         * The payment command channel to the master under remote order authority (the sync
         * service registers it); while it is null a command fails with MASTER_UNAVAILABLE.
         */
        @JvmStatic
        var submit: (suspend (CoreRoomDatabase, JSONObject, ShopDataScopeToken) -> JSONObject)? = null

        /** The stored QRIS session of [orderId] in [shopId]'s store, or null. */
        @JvmStatic
        fun load(shopId: Long, orderId: Long): QrisPendingSession? =
            preferences(shopId).getString("session_v2_$orderId", null)?.let { decodeSession(JSONObject(it)) }

        /**
         * Every stored QRIS session of the current shop, oldest first; an entry that cannot be
         * read is logged and kept aside (left stored, not returned).
         */
        @JvmStatic
        fun loadAll(): List<QrisPendingSession> {
            val shopId = ShopDataScope.requireCurrentShopId()
            val isolate = `QrisPendingSessionStore$$ExternalSyntheticLambda0`(shopId)
            val sessions = preferences(shopId).all
                .filterKeys { it.startsWith("session_v2_") }
                .mapNotNull { (key, raw) ->
                    try {
                        decodeSession(JSONObject(raw as String))
                    } catch (error: Exception) {
                        isolate.invoke(key, raw, error)
                        null
                    }
                }
            @Suppress("UNCHECKED_CAST")
            return sessions.sortedWith(
                `QrisPendingSessionStore$parseStoredSessions$$inlined$sortedBy$1`() as Comparator<in QrisPendingSession>
            )
        }

        /**
         * A stored QRIS session: its fields under their own names, the amounts as plain text, the
         * channel as the LAN payment channel (methodId, channelId, label, typeCode, type,
         * transactionCode, scan, accounting) and the remote payment as [encodeResult] writes it.
         */
        @JvmStatic
        fun decodeSession(json: JSONObject): QrisPendingSession {
            val channel = json.getJSONObject("channel")
            return QrisPendingSession(
                shopId = json.getLong("shopId"),
                orderId = json.getLong("orderId"),
                methodId = json.getLong("methodId"),
                amount = BigDecimal(json.getString("amount")),
                changeAmount = BigDecimal(json.getString("changeAmount")),
                deskId = if (json.isNull("deskId")) null else json.getLong("deskId"),
                source = QrisSessionSource.valueOf(json.getString("source")),
                finalizeSettlement = json.getBoolean("finalizeSettlement"),
                channelSnapshot = OrderPaymentChannelSnapshot(
                    paymentMethodId = channel.getLong("methodId"),
                    channelId = if (channel.isNull("channelId")) null else channel.getLong("channelId"),
                    label = channel.getString("label"),
                    channelTypeCode = channel.getString("typeCode"),
                    channelType = channel.getString("type"),
                    transactionChannelCode = if (channel.isNull("transactionCode")) null else channel.getString("transactionCode"),
                    scanPayment = channel.getBoolean("scan"),
                    isAccountingPayment = channel.getBoolean("accounting"),
                ),
                remotePayment = decodeResult(json.getJSONObject("remotePayment")),
                createdAtMillis = json.getLong("createdAtMillis"),
            )
        }

        /** Trimmed and matched ignoring case; null or no match returns null. */
        @JvmStatic
        fun fromValue(value: String?): PayStatus? {
            val normalized = value?.trim() ?: return null
            return entries.firstOrNull { it.value.equals(normalized, ignoreCase = true) }
        }

        /**
         * A remote payment as stored in receipts and sent between devices: every field under its
         * own name, the pay status as its value, the amount as plain text; nulls are left out.
         */
        @JvmStatic
        fun encodeResult(result: RemotePaymentResult): JSONObject = JSONObject()
            .put("createBy", result.createBy)
            .put("id", result.id)
            .put("orderId", result.orderId)
            .put("shopId", result.shopId)
            .put("vipMemId", result.vipMemId)
            .put("status", result.status)
            .put("payNo", result.payNo)
            .put("code", result.code)
            .put("payStatus", result.payStatus?.value)
            .put("totalAmount", result.totalAmount?.toPlainString())
            .put("payType", result.payType)
            .put("qrCode", result.qrCode)
            .put("payName", result.payName)
            .put("payTime", result.payTime)
            .put("transactionId", result.transactionId)
            .put("sync", result.sync)
            .put("preShow", result.preShow)

        /** Reads what [encodeResult] wrote; shopId and preShow must be present. */
        @JvmStatic
        fun decodeResult(json: JSONObject): RemotePaymentResult {
            fun text(key: String): String? = if (json.isNull(key)) null else json.getString(key)
            fun long(key: String): Long? = if (json.isNull(key)) null else json.getLong(key)
            return RemotePaymentResult(
                text("createBy"),
                long("id"),
                long("orderId"),
                json.getLong("shopId"),
                long("vipMemId"),
                text("status"),
                text("payNo"),
                text("code"),
                fromValue(text("payStatus")),
                text("totalAmount")?.toBigDecimal(),
                text("payType"),
                text("qrCode"),
                text("payName"),
                text("payTime"),
                text("transactionId"),
                if (json.isNull("sync")) null else json.getBoolean("sync"),
                json.getBoolean("preShow"),
            )
        }

        /**
         * The order as a payment commit sees it, read in the caller's transaction: its revision and
         * what is still due (the first of pay, settle and total amount, less the paid payments'
         * amounts, never below zero), rounded to [currencyScale] (the order's currency point when
         * null) with [currencyCalculation] (the order's when null), as canonical plain text.
         */
        @JvmStatic
        fun captureOrderSnapshotInCurrentTransaction(
            database: CoreRoomDatabase,
            token: ShopDataScopeToken,
            orderId: Long,
            currencyScale: Int?,
            currencyCalculation: ShopCurrencyCalculation?,
        ): OrderPaymentMutationSnapshot {
            ShopDataScope.requireUnchanged(token)
            val order = database.orderInfoDao().getByIdForShop(orderId, token.shopId)
                ?: throw IllegalStateException("支付屏障订单不存在 orderId=$orderId")
            val due = order.payAmount ?: order.settleAmount ?: order.totalAmount ?: BigDecimal.ZERO
            val paid = OrderPaymentSummaryPolicy.summarize(
                database.orderPaymentDao().getByOrderId(orderId, token.shopId),
                due,
                OrderPaymentSummaryPolicy.DEFAULT_EPSILON,
            ).netPaidAmount
            val remaining = CoreMoneyFormatter.round(
                (due - paid).max(BigDecimal.ZERO),
                currencyScale ?: order.currencyPoint,
                currencyCalculation ?: ShopCurrencyCalculation.resolve(order.currencyCalculation),
            )
            val canonical = if (remaining.signum() == 0) "0" else remaining.stripTrailingZeros().toPlainString()
            return OrderPaymentMutationSnapshot(order.revision ?: 0, canonical)
        }
    }
}
