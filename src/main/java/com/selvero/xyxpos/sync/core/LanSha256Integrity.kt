/*
 * Adds and checks a SHA-256 digest over a canonical JSON form of a LAN message. protect inserts an
 * integrity object and hashes the message while the digest key is still absent, then stores the
 * hex digest. verify removes the declared digest, hashes the same way, restores the digest and
 * compares in constant time. Both sides must yield identical canonical text, so key order and
 * number form never depend on how the message was built or parsed.
 */
package com.selvero.xyxpos.sync.core

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.math.BigDecimal
import java.math.BigInteger
import java.security.MessageDigest

/**
 * 局域网摘要计算时只排除 `integrity.digest` 字段；其余字段原样参与计算。
 *
 * 规范化约定：对象键升序并递归重排，字符串沿用FastJSON的编码结果，
 * 数字按十进制表示折叠尾随零并使用普通小数表示。
 */
internal object LanSha256Integrity {

    /**
     * The domain is stored inside the hashed integrity object, so a digest made for one domain
     * fails verify for another.
     */
    private val SUPPORTED_DOMAINS = setOf(
        "discovery",
        "discovery_response",
        "sync_message"
    )

    /**
     * 生成规范化JSON文本并写入指定域的完整性摘要。
     */
    @Throws(IllegalArgumentException::class)
    fun protect(json: JSONObject, domain: String): String {
        require(domain in SUPPORTED_DOMAINS) { "不支持的局域网摘要域: $domain" }
        // The integrity object is added here so that its fields are covered by the digest. An
        // existing one is refused rather than overwritten.
        require(!json.containsKey("integrity")) { "局域网消息已经包含完整性字段" }
        val integrity = JSONObject(true)
        integrity["version"] = 1
        integrity["algorithm"] = "SHA-256"
        integrity["domain"] = domain
        json["integrity"] = integrity
        integrity["digest"] = digest(json).toHex()
        return JSON.toJSONString(json)
    }

    /**
     * 校验局域网消息摘要并返回解析后的对象。
     */
    @Throws(IllegalArgumentException::class, IllegalStateException::class)
    fun verify(text: String, domain: String): JSONObject {
        require(domain in SUPPORTED_DOMAINS) { "不支持的局域网摘要域: $domain" }
        val json = JSON.parseObject(text)
        val integrity = checkNotNull(json.getJSONObject("integrity")) { "局域网消息缺少完整性字段" }
        require(integrity.getIntValue("version") == 1) { "局域网消息完整性版本不支持" }
        require(integrity.getString("algorithm") == "SHA-256") { "局域网消息摘要算法不支持" }
        require(integrity.getString("domain") == domain) { "局域网消息摘要域不匹配" }
        // A missing digest, or one that is not exactly 64 hex characters, ends here with
        // IllegalStateException.
        val declared = checkNotNull(integrity.getString("digest").orEmpty().hexToBytes(32)) {
            "局域网消息 SHA-256 格式无效"
        }
        val expected = try {
            integrity.remove("digest")
            digest(json)
        } finally {
            // The digest is restored in finally so the returned object keeps it even if hashing
            // throws. It is written back as lowercase hex.
            integrity["digest"] = declared.toHex()
        }
        require(MessageDigest.isEqual(expected, declared)) { "局域网消息 SHA-256 校验失败" }
        return json
    }

    private fun digest(json: JSONObject): ByteArray {
        val builder = StringBuilder()
        appendCanonicalJson(builder, json)
        return MessageDigest.getInstance("SHA-256")
            .digest(builder.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * 按值的类型递归写出规范化JSON。
     */
    internal fun appendCanonicalJson(builder: StringBuilder, value: Any?) {
        when (value) {
            null -> builder.append("null")
            is JSONObject -> {
                builder.append('{')
                // Keys sort by String natural order, which compares UTF-16 code units. Each key is
                // escaped by FastJSON in the same way as string values.
                value.keys.sorted().forEachIndexed { index, key ->
                    if (index > 0) builder.append(',')
                    builder.append(JSON.toJSONString(key)).append(':')
                    appendCanonicalJson(builder, value[key])
                }
                builder.append('}')
            }
            is Map<*, *> -> appendCanonicalJson(
                builder,
                JSONObject(true).also { json -> value.forEach { (key, item) -> json[key.toString()] = item } }
            )
            is JSONArray -> appendCanonicalJson(builder, value.toList())
            is Iterable<*> -> {
                builder.append('[')
                value.forEachIndexed { index, item ->
                    if (index > 0) builder.append(',')
                    appendCanonicalJson(builder, item)
                }
                builder.append(']')
            }
            is Array<*> -> appendCanonicalJson(builder, value.asIterable())
            is String, is Char -> builder.append(JSON.toJSONString(value.toString()))
            is Boolean -> builder.append(value)
            is Number -> builder.append(
                runCatching {
                    // Zero of any scale prints as 0. Otherwise 1.500 becomes 1.5 and 1E+3 becomes
                    // 1000. toString output that BigDecimal cannot parse, such as NaN, ends in
                    // IllegalStateException.
                    BigDecimal(value.toString())
                        .let { decimal ->
                            if (decimal.signum() == 0) BigDecimal(BigInteger.ZERO, 0)
                            else decimal.stripTrailingZeros()
                        }
                        .toPlainString()
                }.getOrElse { throw IllegalStateException("局域网消息包含无法规范化的数值") }
            )
            else -> appendCanonicalJson(builder, JSON.parse(JSON.toJSONString(value)))
        }
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    /**
     * 按固定长度解码十六进制字符串；长度或字符无效时返回 null。
     */
    private fun String.hexToBytes(byteCount: Int): ByteArray? {
        // For 32 bytes this means exactly 64 characters; upper and lower case hex digits both
        // decode.
        if (length != byteCount * 2) return null
        val values = ByteArray(byteCount)
        repeat(byteCount) { index ->
            val high = Character.digit(this[index * 2], 16)
            val low = Character.digit(this[index * 2 + 1], 16)
            if (high < 0 || low < 0) return null
            values[index] = ((high shl 4) or low).toByte()
        }
        return values
    }
}
