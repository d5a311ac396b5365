package com.selvero.xyxpos.sync.core

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.sync.model.SyncMessage
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Business HMAC of LAN sync messages: HMAC-SHA256 with the shop's sync key over the message's
 * fields in a fixed order, with businessHmac itself empty.
 */
internal object Okio {
    private const val MIN_KEY_BYTES = 32

    /** HMAC-SHA256 of the message's signed form under key. */
    fun hmac(message: SyncMessage, key: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(signedText(message.copy(businessHmac = "")).toByteArray(Charsets.UTF_8))
    }

    /**
     * Stamps the key id and master-data version of security on message and attaches the lowercase
     * hex HMAC. A missing or short key, or a blank key id, fails.
     */
    fun sign(message: SyncMessage, security: BusinessDataTransportSecurity): SyncMessage {
        val key = security.hmacKey?.takeIf { it.size >= MIN_KEY_BYTES }
            ?: throw IllegalArgumentException("当前门店缺少 HMAC 密钥")
        require(security.keyId.isNotBlank()) { "当前门店缺少 HMAC 密钥编号" }
        val unsigned = message.copy(
            masterDataVersion = security.masterDataVersion,
            businessHmacKeyId = security.keyId,
            businessHmac = "",
        )
        return unsigned.copy(businessHmac = hmac(unsigned, key).toHex()).also {
            it.credentialReceipt = message.credentialReceipt
        }
    }

    internal fun isUsableKey(key: ByteArray?): Boolean = key != null && key.size >= MIN_KEY_BYTES

    private fun signedText(message: SyncMessage): String =
        JSON.toJSONString(JSONObject(true).apply {
            put("fromSn", message.fromSn)
            put("shopId", message.shopId)
            put("environment", message.environment)
            put("toSn", message.toSn.orEmpty())
            put("payloadType", message.payload.type.name)
            put("payloadBody", message.payload.body)
            put("payloadTimestamp", message.payload.timestamp)
            put("businessProtocolVersion", message.businessProtocolVersion)
            put("masterDataVersion", message.masterDataVersion)
            put("businessHmacKeyId", message.businessHmacKeyId)
        })

    internal fun ByteArray.toHex(): String = buildString(size * 2) {
        for (byte in this@toHex) {
            val value = byte.toInt() and 0xff
            append("0123456789abcdef"[value ushr 4])
            append("0123456789abcdef"[value and 0x0f])
        }
    }
}

/**
 * Checks a received message's business HMAC against the key that security holds.
 */
internal fun verify(message: SyncMessage, security: BusinessDataTransportSecurity): BusinessDataTransportAuthResult {
    val key = security.hmacKey
    if (!Okio.isUsableKey(key) || security.keyId.isBlank()) return BusinessDataTransportAuthResult.KEY_UNAVAILABLE
    if (!message.businessHmac.matches(HMAC_PATTERN)) return BusinessDataTransportAuthResult.PROTOCOL_MISMATCH
    if (message.businessHmacKeyId != security.keyId) return BusinessDataTransportAuthResult.KEY_ID_MISMATCH
    val expected = with(Okio) { hmac(message, key!!).toHex() }
    return if (MessageDigest.isEqual(expected.toByteArray(Charsets.UTF_8), message.businessHmac.toByteArray(Charsets.UTF_8))) {
        BusinessDataTransportAuthResult.ACCEPTED
    } else {
        BusinessDataTransportAuthResult.SIGNATURE_INVALID
    }
}

private val HMAC_PATTERN = Regex("^[0-9a-f]{64}$")
