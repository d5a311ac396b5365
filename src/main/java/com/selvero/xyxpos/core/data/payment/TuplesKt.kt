/*
 * Converts payment risk holds and payment session requests to and from org.json objects, with
 * small checks that throw IllegalArgumentException on bad fields. Each encoder writes exactly the
 * keys its decoder reads. Risk holds store source and purpose by their value field and phase by
 * enum name, while session requests store their enums by name. The hold id stays outside the JSON
 * and is passed back in on decode.
 */
@file:JvmName("TuplesKt")

package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationSnapshot
import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.payment.PaymentCreationPurpose
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHold
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldPhase
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import java.math.BigDecimal
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted as libraryCreateCoroutineUnintercepted
import org.json.JSONObject

/** The library's own coroutine start (this copy's state machines are internal to the library). */
fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> = libraryCreateCoroutineUnintercepted(receiver, completion)

/**
 * Every get call throws JSONException when its key is missing. The order id must be above zero,
 * the client request id must not be blank, and the revision must be zero or more.
 */
fun JSONObject.decodeCoreRiskHold(holdId: Long): PaymentCreationRiskHold {
    val orderId = getLong("orderId")
    requirePositive(orderId)
    val clientRequestId = getString("clientRequestId")
    clientRequestId.requireNotBlank()
    val orderRevision = getLong("orderRevision")
    require(orderRevision >= 0L) { "支付风险锁订单修订不能小于零" }
    // The amount is parsed from the plain text that encodeCoreRiskHold writes, so "12.50" keeps
    // scale 2; malformed text throws NumberFormatException.
    val amount = BigDecimal(getString("amount"))
    // An unknown source or purpose value throws NoSuchElementException, and an unknown phase
    // throws IllegalArgumentException.
    val source = PaymentRequestSource.entries.first { it.value == getString("source") }
    val purpose = PaymentCreationPurpose.entries.first { it.value == getString("purpose") }
    val requestFingerprint = getString("requestFingerprint")
    // The phase is matched by enum name, which mirrors hold.phase.name in the encoder, unlike
    // source and purpose, which are matched by their value field.
    val phase = PaymentCreationRiskHoldPhase.valueOf(getString("phase"))
    // An absent key and an explicit null, as written by encodeCoreRiskHold, both give null.
    val remotePaymentId = if (!isNull("remotePaymentId") && has("remotePaymentId")) {
        getLong("remotePaymentId")
    } else {
        null
    }
    return PaymentCreationRiskHold(
        holdId,
        orderId,
        clientRequestId,
        orderRevision,
        amount,
        source,
        purpose,
        requestFingerprint,
        phase,
        remotePaymentId
    )
}

/**
 * Keys and enum names must match encodePaymentRequest.
 */
fun JSONObject.decodePaymentRequest(): OrderPaymentSessionRequest {
    // Only the revision is range-checked here; the amount strings, currency scale and minor-unit
    // counts are passed through unchecked.
    val frozenOrderRevision = getInt("frozenOrderRevision")
    require(frozenOrderRevision >= 0) { "支付租约冻结订单版本无效" }
    val frozenOrder = OrderPaymentMutationSnapshot(frozenOrderRevision, getString("canonicalRemainingAmount"))
    val requestedAmount = getString("requestedAmount")
    // valueOf throws IllegalArgumentException for a name the enum lacks, as it also does for
    // currencyCalculation below.
    val amountMode = getString("amountMode").let(OrderPaymentRequestAmountMode::valueOf)
    val currencyScale = getInt("currencyScale")
    val currencyCalculation = getString("currencyCalculation").let(ShopCurrencyCalculation::valueOf)
    val requestedMinorUnit = getLong("requestedMinorUnit")
    val remainingMinorUnit = getLong("remainingMinorUnit")
    return OrderPaymentSessionRequest(
        frozenOrder,
        requestedAmount,
        amountMode,
        currencyScale,
        currencyCalculation,
        requestedMinorUnit,
        remainingMinorUnit
    )
}

/**
 * holdId is not written, and the decoder takes it as a parameter. toPlainString keeps the amount
 * free of exponent notation.
 */
fun encodeCoreRiskHold(hold: PaymentCreationRiskHold): JSONObject {
    // put returns the same object, so the chain fills and returns one JSONObject.
    return JSONObject().put("orderId", hold.orderId)
        .put("clientRequestId", hold.clientRequestId)
        .put("orderRevision", hold.orderRevision)
        .put("amount", hold.amount.toPlainString())
        .put("source", hold.source.value)
        .put("purpose", hold.purpose.value)
        .put("requestFingerprint", hold.requestFingerprint)
        .put("phase", hold.phase.name)
        .put("remotePaymentId", hold.remotePaymentId ?: JSONObject.NULL)
}

/**
 * The frozen order snapshot is flattened into two top-level keys, frozenOrderRevision and
 * canonicalRemainingAmount, which the decoder rebuilds into one OrderPaymentMutationSnapshot.
 */
fun encodePaymentRequest(request: OrderPaymentSessionRequest): JSONObject {
    return JSONObject()
        .put("frozenOrderRevision", request.frozenOrder.orderRevision)
        .put("canonicalRemainingAmount", request.frozenOrder.canonicalRemainingAmount)
        .put("requestedAmount", request.requestedAmount)
        .put("amountMode", request.amountMode.name)
        .put("currencyScale", request.currencyScale)
        .put("currencyCalculation", request.currencyCalculation.name)
        .put("requestedMinorUnit", request.requestedMinorUnit)
        .put("remainingMinorUnit", request.remainingMinorUnit)
}

/**
 * An absent key, an explicit null and a blank string all give null.
 */
fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key) || !has(key)) null else getString(key).takeIf { it.isNotBlank() }

/**
 * Zero fails as well as negatives, so an order id of 0 is rejected.
 */
fun requirePositive(value: Long) {
    require(value > 0L) { "支付租约消息数字字段必须大于零" }
}

/**
 * isNotBlank also rejects whitespace-only text such as "  ".
 */
fun String.requireNotBlank() {
    require(isNotBlank()) { "支付租约消息字段不能为空" }
}
