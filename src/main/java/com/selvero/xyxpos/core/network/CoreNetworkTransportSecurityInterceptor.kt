/*
 * Fails a request before sending unless its URL passes
 * CoreTransportSecurityPolicy.requireSecureHttpUrl and, when enforceTrustedAuthority is set, its
 * scheme, host and port also match trustedBaseUrl.
 */
package com.selvero.xyxpos.core.network

import okhttp3.Interceptor
import okhttp3.Response

internal class CoreNetworkTransportSecurityInterceptor(
    private val trustedBaseUrl: String,
    private val allowCleartextHttp: Boolean,
    private val enforceTrustedAuthority: Boolean
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = CoreTransportSecurityPolicy.requireSecureHttpUrl(
            request.url.toString(),
            allowCleartextHttp
        )
        if (enforceTrustedAuthority) {
            // 协议、主机和端口（缺省按协议推断）都必须与受信任地址一致
            val uri = CoreTransportSecurityPolicy.parseHttpUri(url)
            val trustedUri = CoreTransportSecurityPolicy.parseHttpUri(trustedBaseUrl)
            val port = if (uri.port >= 0) uri.port else if (uri.scheme.equals("https", ignoreCase = true)) 443 else 80
            val trustedPort = if (trustedUri.port >= 0) {
                trustedUri.port
            } else if (trustedUri.scheme.equals("https", ignoreCase = true)) {
                443
            } else {
                80
            }
            // A mismatch throws IllegalArgumentException out of intercept, so chain.proceed is
            // never reached.
            require(
                uri.scheme.equals(trustedUri.scheme, ignoreCase = true) &&
                    uri.host.equals(trustedUri.host, ignoreCase = true) &&
                    port == trustedPort
            ) { "正式包禁止请求未受信任的网络主机" }
        }
        return chain.proceed(request)
    }
}
