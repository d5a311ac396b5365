/*
 * Holds the validated inputs for creating one payment on an order. The constructor rejects any
 * instance that breaks a rule on its ids, revision, amount, purpose-to-replacement pairing,
 * channel snapshot or fingerprint, so every object that exists already satisfies them. Equality
 * and hashing cover all eleven properties, so two operations match only when every field,
 * including the snapshot and fingerprint, is equal. The fingerprint pattern at the bottom is also
 * used by the risk hold in the same package.
 */
package com.selvero.xyxpos.core.data.payment

import java.math.BigDecimal
import java.util.regex.Pattern

/** 支付创建操作；构造时校验各字段及渠道快照与请求身份的一致性。 */
class PaymentCreationOperation(
    val shopId: Long,
    val orderId: Long,
    val orderRevision: Long,
    val amount: BigDecimal,
    val paymentMethodId: Long,
    val payChannelId: Long?,
    val source: PaymentRequestSource,
    val purpose: PaymentCreationPurpose,
    val replacesPaymentId: Long?,
    val channelSnapshot: OrderPaymentChannelSnapshot,
    val requestFingerprint: String,
) {
    init {
        require(shopId > 0) { "支付创建操作缺少有效店铺 ID" }
        require(orderId > 0) { "支付创建操作缺少有效订单 ID" }
        // Revision zero is accepted, while every id must be strictly positive.
        require(orderRevision >= 0) { "支付创建操作订单修订不能小于零" }
        // The comparison uses compareTo, so 0.00 fails and 0.01 passes whatever the scale.
        require(amount > BigDecimal.ZERO) { "支付创建操作金额必须大于零" }
        require(paymentMethodId > 0) { "支付创建操作缺少有效支付方式 ID" }
        // A null channel id is allowed, and only a present id must be positive.
        require(payChannelId == null || payChannelId > 0) { "支付创建操作渠道 ID 无效" }
        if (replacesPaymentId != null) {
            require(replacesPaymentId > 0) { "被替换支付 ID 必须大于零" }
        }
        // This works as an if-and-only-if. A QRIS_REPLACEMENT purpose needs a replaced id, and any
        // other purpose must leave it null. The check above already ensured that id, when present,
        // is positive.
        require((purpose == PaymentCreationPurpose.QRIS_REPLACEMENT) == (replacesPaymentId != null)) {
            "支付创建用途与被替换支付 ID 不一致"
        }
        // The snapshot must describe the same method and channel as the request. A null
        // payChannelId only matches a snapshot whose channelId is also null.
        require(channelSnapshot.paymentMethodId == paymentMethodId && channelSnapshot.channelId == payChannelId) {
            "支付创建操作渠道快照与请求身份不一致"
        }
        // matches() tests the whole string, so the fingerprint must be exactly 64 lowercase hex
        // characters. Uppercase letters or a 63-character value are rejected.
        require(REQUEST_FINGERPRINT_PATTERN.matcher(requestFingerprint).matches()) {
            "支付创建请求指纹无效"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PaymentCreationOperation) return false

        if (shopId != other.shopId) return false
        if (orderId != other.orderId) return false
        if (orderRevision != other.orderRevision) return false
        // BigDecimal equality includes scale, so amounts 10.0 and 10.00 make two operations
        // unequal even though both pass the positive check.
        if (amount != other.amount) return false
        if (paymentMethodId != other.paymentMethodId) return false
        if (payChannelId != other.payChannelId) return false
        if (source != other.source) return false
        if (purpose != other.purpose) return false
        if (replacesPaymentId != other.replacesPaymentId) return false
        if (channelSnapshot != other.channelSnapshot) return false
        if (requestFingerprint != other.requestFingerprint) return false

        return true
    }

    override fun hashCode(): Int {
        var result = shopId.hashCode()
        result = 31 * result + orderId.hashCode()
        result = 31 * result + orderRevision.hashCode()
        // Uses BigDecimal's scale-sensitive hash, which stays consistent with equals.
        result = 31 * result + amount.hashCode()
        result = 31 * result + paymentMethodId.hashCode()
        result = 31 * result + (payChannelId?.hashCode() ?: 0)
        result = 31 * result + source.hashCode()
        result = 31 * result + purpose.hashCode()
        result = 31 * result + (replacesPaymentId?.hashCode() ?: 0)
        result = 31 * result + channelSnapshot.hashCode()
        result = 31 * result + requestFingerprint.hashCode()
        return result
    }

    override fun toString(): String {
        return "PaymentCreationOperation(shopId=$shopId, orderId=$orderId, orderRevision=$orderRevision, amount=$amount, paymentMethodId=$paymentMethodId, payChannelId=$payChannelId, source=$source, purpose=$purpose, replacesPaymentId=$replacesPaymentId, channelSnapshot=$channelSnapshot, requestFingerprint=$requestFingerprint)"
    }
}

/**
 * The pattern is compiled once and visible across the module. Each caller creates its own Matcher
 * from it.
 */
internal val REQUEST_FINGERPRINT_PATTERN: Pattern = Pattern.compile("[0-9a-f]{64}")
