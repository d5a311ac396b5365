/*
 * Picks the event listener for each call and decides whether a backend request is worth trying. A
 * call gets CoreRequestTiming when the current error-log trace is diagnostic, otherwise its
 * CoreRequestTransmission tag, or EventListener.NONE. canUseBackend forwards to canAttemptBackend
 * with the default host.
 */
package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.log.CoreErrorLogStore
import java.util.Locale
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * 用途：为后端请求记录真实传输链路诊断，并集中收敛联网能力判定规则。
 */
internal class CoreOnlineCapability : EventListener.Factory {
    override fun create(call: Call): EventListener {
        val transmission = call.request().tag(CoreRequestTransmission::class.java)
        val trace = CoreErrorLogStore.current()?.takeIf { it.diagnostic }
        // The transmission tag is handed to CoreRequestTiming, so it is passed on rather than
        // dropped.
        return if (trace != null) {
            CoreRequestTiming(trace, transmission)
        } else {
            transmission ?: EventListener.NONE
        }
    }

    companion object {
        fun canUseBackend(
            connectivity: CoreConnectivityState = CoreConnectivityMonitor.state.value
        ): Boolean = canAttemptBackend(connectivity)

        /**
         * 使用共享连接状态和后端地址描述正式服务可达性。
         */
        fun canAttemptBackend(
            connectivity: CoreConnectivityState = CoreConnectivityMonitor.state.value,
            endpointHost: String = CoreNetwork.defaultConfig.defaultBaseUrl.toHttpUrl().host
        ): Boolean {
            if (connectivity.connected == false) return false
            // Any validation result other than UNAVAILABLE allows the attempt; only UNAVAILABLE
            // reaches the host checks below.
            if (connectivity.internetValidation != CoreInternetValidation.UNAVAILABLE) return true
            // 互联网验证不可用时，只放行本机和局域网地址
            val host = endpointHost.removePrefix("[").removeSuffix("]").lowercase(Locale.ROOT)
            if (host == "localhost" ||
                host.endsWith(".local") ||
                host == "::1"
            ) {
                return true
            }
            // A colon marks an IPv6 literal; only fc, fd and fe8 to feb prefixes pass.
            if (host.contains(':')) {
                return host.startsWith("fc") ||
                    host.startsWith("fd") ||
                    host.startsWith("fe8") ||
                    host.startsWith("fe9") ||
                    host.startsWith("fea") ||
                    host.startsWith("feb")
            }
            val parts = host.split('.')
            if (parts.size != 4) return false
            // A non-numeric part returns false from canAttemptBackend itself, e.g. 10.0.0.x is
            // rejected.
            val octets = parts.map { it.toIntOrNull() ?: return false }
            if (!octets.all { it in 0..255 }) return false
            return octets[0] == 10 ||
                octets[0] == 127 ||
                octets[0] == 172 && octets[1] in 16..31 ||
                octets[0] == 192 && octets[1] == 168 ||
                octets[0] == 169 && octets[1] == 254
        }
    }
}
