/*
 * Persists an order's payment local session as one JSON row in core_key_value, keyed by shop and
 * order. load checks the token's write scope, reads the row and rejects a snapshot that names a
 * different shop or order. compareAndSet reloads the row inside a Room transaction and then writes
 * or deletes it only when the stored snapshot equals the caller's expected one, so a snapshot
 * changed since the caller read it is never overwritten. The encode and decode pairs map the
 * snapshot, its frozen commit input and that input's pending payment to JSON fields of the same
 * names. Absent optional values are written as JSON null and read back as null.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitFactOrigin
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitInput
import com.selvero.xyxpos.core.data.order.OrderPaymentCreationRiskBinding
import com.selvero.xyxpos.core.data.order.PendingOrderPayment
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal
import java.util.concurrent.Callable
import org.json.JSONObject

/**
 * The storage boundary of [OrderPaymentLocalSessionRegistry]: one `core_key_value` row per shop and
 * order holds the latest session snapshot; writes are compare-and-set inside one transaction.
 */
internal fun PayStatus.Companion.load(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    shopId: Long,
    orderId: Long,
): OrderPaymentLocalSessionSnapshot? {
    // Throws before anything is read when shopId is not the token's positive shop or when the shop
    // scope has changed.
    token.requireCurrentWriteScope(shopId, "支付会话")
    // A malformed row throws from JSONObject or from the decoder, and a row holding another shop's
    // or order's snapshot throws IllegalArgumentException, so no wrong session is returned.
    return database.coreKeyValueDao().getByKey(localSessionKey(shopId, orderId))?.value
        ?.let { decodeLocalSession(JSONObject(it)) }
        ?.also { require(it.shopId == shopId && it.orderId == orderId) { "支付会话持久记录订单不匹配" } }
}

/** Stores [next] (null removes the row) only while the stored snapshot still equals [expected]. */
internal fun PayStatus.Companion.compareAndSet(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    shopId: Long,
    orderId: Long,
    expected: OrderPaymentLocalSessionSnapshot?,
    next: OrderPaymentLocalSessionSnapshot?,
): Boolean = database.runInTransaction(Callable {
    // The reload runs inside the transaction, so the comparison and the write see the same row,
    // and it repeats the scope check.
    val current = load(database, token, shopId, orderId)
    // Snapshots are compared by value. An expected null matches only when no row is stored, which
    // is how restoreReleased writes only into an empty slot.
    if (current != expected) {
        false
    } else {
        val key = localSessionKey(shopId, orderId)
        // A null next deletes the row, so the order has no stored session afterwards.
        if (next == null) {
            database.coreKeyValueDao().deleteByKey(key)
        } else {
            // A next naming another shop or order throws inside the transaction, so nothing is
            // written.
            require(next.shopId == shopId && next.orderId == orderId) { "支付会话写入订单不匹配" }
            database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity(key, encodeLocalSession(next).toString()))
        }
        // True means the row now holds next. False leaves the stored row untouched.
        true
    }
})

/** The scope check of every session read and write: the token's shop, still the bound one. */
internal fun ShopDataScopeToken.requireCurrentWriteScope(shopId: Long, subject: String) {
    // For example, a token for shop 7 used with a session of shop 8 fails here, and so does shop
    // 0.
    require(shopId > 0L && shopId == this.shopId) { "${subject}与当前店铺作用域不一致" }
    ShopDataScope.requireUnchanged(this)
}

/**
 * Shop 7 and order 42 give the key order.payment.local.session.v1.7.42, so there is one row per
 * order.
 */
internal fun localSessionKey(shopId: Long, orderId: Long): String =
    "order.payment.local.session.v1.$shopId.$orderId"

/**
 * The phase is stored by enum name. commitPaymentId and paymentCommitInput are written as JSON
 * null when absent so that decodeLocalSession can detect them with isNull.
 */
internal fun encodeLocalSession(snapshot: OrderPaymentLocalSessionSnapshot): JSONObject = JSONObject()
    .put("shopId", snapshot.shopId)
    .put("orderId", snapshot.orderId)
    .put("sessionId", snapshot.sessionId)
    .put("phase", snapshot.phase.name)
    .put("version", snapshot.version)
    .put("paymentRequest", encodePaymentRequest(snapshot.paymentRequest))
    .put("commitPaymentId", snapshot.commitPaymentId ?: JSONObject.NULL)
    .put("paymentCommitInput", snapshot.paymentCommitInput?.let(::encodeCommitInput) ?: JSONObject.NULL)

/**
 * Reads back what encodeLocalSession writes. An unknown phase name throws from valueOf, and a
 * missing required field throws JSONException.
 */
internal fun decodeLocalSession(json: JSONObject): OrderPaymentLocalSessionSnapshot = OrderPaymentLocalSessionSnapshot(
    shopId = json.getLong("shopId"),
    orderId = json.getLong("orderId"),
    sessionId = json.getString("sessionId"),
    phase = OrderPaymentLocalSessionPhase.valueOf(json.getString("phase")),
    version = json.getLong("version"),
    paymentRequest = json.getJSONObject("paymentRequest").decodePaymentRequest(),
    commitPaymentId = if (json.isNull("commitPaymentId")) null else json.getLong("commitPaymentId"),
    paymentCommitInput = if (json.isNull("paymentCommitInput")) null else decodeCommitInput(json.getJSONObject("paymentCommitInput")),
)

/**
 * Amounts are written with toPlainString so that they carry no exponent, enums are written by
 * value or name, and absent optional fields are written as JSON null. These are the forms
 * decodeCommitInput parses.
 */
private fun encodeCommitInput(input: OrderPaymentCommitInput): JSONObject {
    val payment = input.payment
    return JSONObject()
        .put("commandId", input.commandId)
        .put("sessionId", input.sessionId)
        .put("paymentRequest", encodePaymentRequest(input.paymentRequest))
        .put("factOrigin", input.factOrigin.name)
        .put("clientRequestId", input.creationRiskBinding?.clientRequestId ?: JSONObject.NULL)
        .put("requestFingerprint", input.creationRiskBinding?.requestFingerprint ?: JSONObject.NULL)
        .put("finalizeSettlement", input.finalizeSettlement)
        .put("requireTableClear", input.requireTableClear)
        .put(
            "payment",
            JSONObject()
                .put("createBy", payment.createBy ?: JSONObject.NULL)
                .put("deskId", payment.deskId ?: JSONObject.NULL)
                .put("orderId", payment.orderId)
                .put("paymentId", payment.paymentId)
                .put("paymentNo", payment.paymentNo ?: JSONObject.NULL)
                .put("transactionRecordId", payment.transactionRecordId)
                .put("transactionId", payment.transactionId)
                .put("paymentMethodId", payment.paymentMethodId)
                .put("channelId", payment.channelId ?: JSONObject.NULL)
                .put("label", payment.label)
                .put("channelTypeCode", payment.channelTypeCode)
                .put("channelType", payment.channelType)
                .put("transactionChannelCode", payment.transactionChannelCode ?: JSONObject.NULL)
                .put("scanPayment", payment.scanPayment)
                .put("vipMemId", payment.vipMemId ?: JSONObject.NULL)
                .put("amount", payment.amount.toPlainString())
                .put("changeAmount", payment.changeAmount.toPlainString())
                .put("payStatus", payment.payStatus.value)
                .put("qrCode", payment.qrCode ?: JSONObject.NULL)
                .put("source", payment.source.value)
                .put("confirmedBy", payment.confirmedBy)
                .put("isAccountingPayment", payment.isAccountingPayment)
                .put("createdAt", payment.createdAt),
        )
}

private fun decodeCommitInput(json: JSONObject): OrderPaymentCommitInput {
    // isNull is true both for a missing key and for JSON null, so either case gives Kotlin null.
    fun JSONObject.text(key: String): String? = if (isNull(key)) null else getString(key)
    fun JSONObject.long(key: String): Long? = if (isNull(key)) null else getLong(key)
    val raw = json.getJSONObject("payment")
    // Required fields use the throwing getters. A pay status is matched by fromValue (trimmed,
    // case ignored) and must match an entry. A source value that matches no PaymentRequestSource
    // entry throws from first.
    val payment = PendingOrderPayment(
        createBy = raw.text("createBy"),
        deskId = raw.long("deskId"),
        orderId = raw.getLong("orderId"),
        paymentId = raw.getLong("paymentId"),
        paymentNo = raw.text("paymentNo"),
        transactionRecordId = raw.getLong("transactionRecordId"),
        transactionId = raw.getString("transactionId"),
        paymentMethodId = raw.getLong("paymentMethodId"),
        channelId = raw.long("channelId"),
        label = raw.getString("label"),
        channelTypeCode = raw.getString("channelTypeCode"),
        channelType = raw.getString("channelType"),
        transactionChannelCode = raw.text("transactionChannelCode"),
        scanPayment = raw.getBoolean("scanPayment"),
        vipMemId = raw.long("vipMemId"),
        amount = BigDecimal(raw.getString("amount")),
        changeAmount = BigDecimal(raw.getString("changeAmount")),
        payStatus = requireNotNull(PayStatus.fromValue(raw.getString("payStatus"))) { "支付会话支付状态无效" },
        qrCode = raw.text("qrCode"),
        source = PaymentRequestSource.entries.first { it.value == raw.getString("source") },
        confirmedBy = raw.getString("confirmedBy"),
        isAccountingPayment = raw.getBoolean("isAccountingPayment"),
        createdAt = raw.getString("createdAt"),
    )
    // The risk binding is rebuilt only when clientRequestId is stored. encodeCommitInput writes
    // clientRequestId and requestFingerprint from the same binding, so both are null when there
    // was no binding.
    val clientRequestId = json.text("clientRequestId")
    return OrderPaymentCommitInput(
        commandId = json.getString("commandId"),
        sessionId = json.getString("sessionId"),
        paymentRequest = json.getJSONObject("paymentRequest").decodePaymentRequest(),
        factOrigin = OrderPaymentCommitFactOrigin.valueOf(json.getString("factOrigin")),
        creationRiskBinding = clientRequestId?.let { OrderPaymentCreationRiskBinding(it, json.getString("requestFingerprint")) },
        payment = payment,
        finalizeSettlement = json.getBoolean("finalizeSettlement"),
        requireTableClear = json.getBoolean("requireTableClear"),
    )
}
