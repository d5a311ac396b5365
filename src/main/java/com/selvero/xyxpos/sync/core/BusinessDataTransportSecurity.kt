package com.selvero.xyxpos.sync.core

/**
 * 业务数据 HMAC 投递安全上下文。
 */
internal data class BusinessDataTransportSecurity(
    val masterDataVersion: Long = 0L,
    val keyId: String = "",
    val hmacKey: ByteArray? = null,
)
