/*
 * Validates backend URLs before use and throws IllegalArgumentException with a labelled message
 * when any rule is broken. parseAbsoluteUri is the shared base: the input must be trimmed,
 * non-empty, parseable and absolute, with a host and no embedded user info. parseHttpUri and
 * requireSecureHttpUrl add scheme checks on top of it. Both public checks return the trimmed
 * caller string, not a rebuilt URI.
 */
package com.selvero.xyxpos.core.network

import java.net.InetAddress
import java.net.URI

object CoreTransportSecurityPolicy {
    val externalMqttSchemes: Set<String> = setOf("mqtts", "ssl")

    internal fun parseAbsoluteUri(rawUrl: String, label: String): URI {
        val trimmed = rawUrl.trim()
        require(trimmed.isNotEmpty()) { "$label 地址为空" }
        val uri = runCatching { URI(trimmed) }
            .getOrElse { error -> throw IllegalArgumentException("$label 地址无效", error) }
        require(uri.isAbsolute && !uri.host.isNullOrBlank()) { "$label 地址必须包含协议和主机" }
        require(uri.userInfo == null) { "$label 地址禁止内嵌账号或凭据" }
        return uri
    }

    /**
     * 校验并把调用方原文作为真实请求地址保留。
     */
    fun requireRemoteHttpUrl(rawUrl: String): String {
        val host = parseHttpUri(rawUrl).host.trim().removePrefix("[").removeSuffix("]").lowercase()
        val normalizedHost = host.trimEnd('.')
        val isLocalName = normalizedHost == "localhost" || normalizedHost.endsWith(".localhost")
        // 只解析 IPv4/IPv6 字面量；域名只按 localhost 名称判断。
        val isLocalAddress = (normalizedHost.contains(':') || normalizedHost.all { char ->
            char.isDigit() || char == '.'
        }) && runCatching {
            // A literal that fails to parse counts as not local. The mask test flags 16-byte
            // addresses whose first byte, with its low bit cleared, equals 0xfc. For example,
            // fd00:: has first byte 0xfd, and 0xfd and 0xfe gives 0xfc.
            val address = InetAddress.getByName(normalizedHost)
            address.isLoopbackAddress || address.isAnyLocalAddress ||
                address.isLinkLocalAddress || address.isSiteLocalAddress ||
                address.isMulticastAddress ||
                (address.address.size == 16 && (address.address[0].toInt() and 0xfe) == 0xfc)
        }.getOrDefault(false)
        require(!isLocalName && !isLocalAddress) { "正式包禁止使用本机或通配网络地址" }
        return rawUrl.trim()
    }

    fun requireSecureHttpUrl(rawUrl: String, allowLocalDebug: Boolean): String {
        val uri = parseAbsoluteUri(rawUrl, "HTTP")
        val scheme = uri.scheme.lowercase()
        require(scheme == "https" || scheme == "http") { "HTTP 地址只支持 https://" }
        // Plain http passes only with allowLocalDebug; any other scheme has already failed on the
        // line above.
        require(scheme == "https" || allowLocalDebug) { "正式包禁止使用明文 HTTP 地址" }
        return rawUrl.trim()
    }

    internal fun parseHttpUri(rawUrl: String): URI {
        val uri = parseAbsoluteUri(rawUrl, "HTTP")
        require(uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)) {
            "HTTP 地址只支持 https://"
        }
        return uri
    }
}
