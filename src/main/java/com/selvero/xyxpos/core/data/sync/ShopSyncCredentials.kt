/*
 * Construction validates one shop's sync key, and bytes() decodes its 64 lowercase hex characters
 * into 32 bytes.
 */
package com.selvero.xyxpos.core.data.sync

/** 单店同步凭证，keyHex 为 64 位小写十六进制密钥。 */
data class ShopSyncCredentials(val shopId: Long, val keyId: String, val keyHex: String) {
    init {
        require(shopId > 0 && keyId.isNotBlank() && keyHex.matches(Regex("[0-9a-f]{64}")))
    }

    fun bytes(): ByteArray = keyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
