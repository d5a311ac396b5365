/*
 * Turns a payment creation attempt record into JSON text and reads it back. Encoding nests the
 * operation and its channel snapshot, the intent, the remote payment, the risk hold status and
 * clearance, and the deletion flags. Decoding reads exactly those keys. Both functions must change
 * together: if a key is renamed or an enum constant that was stored by name is renamed, stored
 * text no longer decodes. Amounts go through toPlainString and come back with BigDecimal(String),
 * so the scale survives the round trip: 10.50 is written as "10.50" and read back as 10.50, never
 * as an exponent form.
 */
package com.selvero.xyxpos.core.data.payment

import java.math.BigDecimal
import org.json.JSONObject

/** The state of the record's intent. */
internal val PaymentCreationAttemptRecord.status: PaymentCreationIntentState
    get() = intent.state

/**
 * A payment creation attempt as stored in core_key_value: operation, intent, remote payment (as
 * [PayStatus.encodeResult] writes it), risk hold status and clearance, deletion; amounts as plain
 * text, enums by name, nulls left out.
 */
internal fun encodePaymentCreationAttemptRecord(record: PaymentCreationAttemptRecord): String {
    // The operation and its channel snapshot become the "operation" object, with the channel
    // nested inside it under "channel". Decoding looks for this exact nesting and fails if a level
    // is missing.
    val operation = record.operation
    // Inside the channel object the keys are short ("methodId", "typeCode", "scan"), not the
    // property names. Decoding must use the same short keys.
    val channel = operation.channelSnapshot
    // The intent is written as its own object, even though its shop, order, revision and amount
    // repeat the operation's. Decoding rebuilds the two from separate keys and never copies one
    // into the other.
    val intent = record.intent
    // In org.json, putting a null value removes the key, so a null payChannelId,
    // replacesPaymentId, remotePayment or clearance is simply left out. On the way back,
    // longOrNull, textOrNull and optJSONObject turn these absent keys into null.
    return JSONObject()
        .put(
            "operation",
            JSONObject()
                .put("shopId", operation.shopId)
                .put("orderId", operation.orderId)
                .put("orderRevision", operation.orderRevision)
                .put("amount", operation.amount.toPlainString())
                .put("paymentMethodId", operation.paymentMethodId)
                .put("payChannelId", operation.payChannelId)
                .put("source", operation.source.name)
                .put("purpose", operation.purpose.name)
                .put("replacesPaymentId", operation.replacesPaymentId)
                .put(
                    "channel",
                    JSONObject()
                        .put("methodId", channel.paymentMethodId)
                        .put("channelId", channel.channelId)
                        .put("label", channel.label)
                        .put("typeCode", channel.channelTypeCode)
                        .put("type", channel.channelType)
                        .put("transactionCode", channel.transactionChannelCode)
                        .put("scan", channel.scanPayment)
                        .put("accounting", channel.isAccountingPayment),
                )
                .put("requestFingerprint", operation.requestFingerprint),
        )
        .put(
            "intent",
            JSONObject()
                .put("attemptId", intent.attemptId)
                .put("shopId", intent.shopId)
                .put("orderId", intent.orderId)
                .put("orderRevision", intent.orderRevision)
                .put("amount", intent.amount.toPlainString())
                .put("state", intent.state.name)
                .put("remotePaymentId", intent.remotePaymentId),
        )
        .put("remotePayment", record.remotePayment?.let(PayStatus::encodeResult))
        .put("riskHoldStatus", record.riskHoldStatus.name)
        .put(
            "riskHoldClearance",
            record.riskHoldClearance?.let { clearance ->
                JSONObject()
                    .put("clientRequestId", clearance.clientRequestId)
                    .put("reason", clearance.reason.name)
                    .put("remotePaymentId", clearance.remotePaymentId)
                    .put("evidenceReference", clearance.evidenceReference)
            },
        )
        .put("isDeleted", record.isDeleted)
        .put("deletedAt", record.deletedAt)
        .toString()
}

/** The value under [key], or null when it is missing or JSON null. */
internal fun JSONObject.longOrNull(key: String): Long? = if (isNull(key)) null else getLong(key)

/** The text under [key], or null when it is missing or JSON null. */
internal fun JSONObject.textOrNull(key: String): String? = if (isNull(key)) null else getString(key)

/** Reads what [encodePaymentCreationAttemptRecord] wrote; the records' own checks apply. */
internal fun decodePaymentCreationAttemptRecord(value: String): PaymentCreationAttemptRecord {
    // A malformed string throws JSONException here. There is no fallback, so one corrupt stored
    // value makes the whole record unreadable.
    val json = JSONObject(value)
    // The "operation", "channel" and "intent" objects are required, and getJSONObject throws if
    // any one is absent.
    val operation = json.getJSONObject("operation")
    val channel = operation.getJSONObject("channel")
    val intent = json.getJSONObject("intent")
    // Required fields use getLong, getString or getBoolean and throw when absent. Optional fields
    // use the null-tolerant helpers. Each valueOf throws IllegalArgumentException for a name that
    // no constant carries. For example, a stored state "DONE" fails, while "REQUESTING" decodes.
    // Any further checks belong to the constructors of the records being rebuilt.
    return PaymentCreationAttemptRecord(
        operation = PaymentCreationOperation(
            shopId = operation.getLong("shopId"),
            orderId = operation.getLong("orderId"),
            orderRevision = operation.getLong("orderRevision"),
            amount = BigDecimal(operation.getString("amount")),
            paymentMethodId = operation.getLong("paymentMethodId"),
            payChannelId = operation.longOrNull("payChannelId"),
            source = PaymentRequestSource.valueOf(operation.getString("source")),
            purpose = PaymentCreationPurpose.valueOf(operation.getString("purpose")),
            replacesPaymentId = operation.longOrNull("replacesPaymentId"),
            channelSnapshot = OrderPaymentChannelSnapshot(
                paymentMethodId = channel.getLong("methodId"),
                channelId = channel.longOrNull("channelId"),
                label = channel.getString("label"),
                channelTypeCode = channel.getString("typeCode"),
                channelType = channel.getString("type"),
                transactionChannelCode = channel.textOrNull("transactionCode"),
                scanPayment = channel.getBoolean("scan"),
                isAccountingPayment = channel.getBoolean("accounting"),
            ),
            requestFingerprint = operation.getString("requestFingerprint"),
        ),
        intent = PaymentCreationIntent(
            attemptId = intent.getString("attemptId"),
            shopId = intent.getLong("shopId"),
            orderId = intent.getLong("orderId"),
            orderRevision = intent.getLong("orderRevision"),
            amount = BigDecimal(intent.getString("amount")),
            state = PaymentCreationIntentState.valueOf(intent.getString("state")),
            remotePaymentId = intent.longOrNull("remotePaymentId"),
        ),
        remotePayment = json.optJSONObject("remotePayment")?.let(PayStatus::decodeResult),
        riskHoldStatus = PaymentCreationRiskHoldStatus.valueOf(json.getString("riskHoldStatus")),
        riskHoldClearance = json.optJSONObject("riskHoldClearance")?.let { clearance ->
            PaymentCreationRiskHoldClearance(
                clientRequestId = clearance.getString("clientRequestId"),
                reason = PaymentCreationRiskHoldClearReason.valueOf(clearance.getString("reason")),
                remotePaymentId = clearance.longOrNull("remotePaymentId"),
                evidenceReference = clearance.textOrNull("evidenceReference"),
            )
        },
        isDeleted = json.getBoolean("isDeleted"),
        deletedAt = json.getLong("deletedAt"),
    )
}
