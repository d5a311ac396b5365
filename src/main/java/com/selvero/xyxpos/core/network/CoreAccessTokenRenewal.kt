package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.isActive
import kotlin.coroutines.CoroutineContext

/**
 * A confirmed device access token and the elapsed-realtime moment at which it should be renewed,
 * ahead of its expiry.
 */
data class CoreAccessTokenRenewal(
    val accessToken: String,
    val refreshAtElapsedMillis: Long,
)

internal fun CoreAccessTokenRenewal.refreshTokenRenewal(context: CoroutineContext) {
    CoreLogger.i(
        "TokenRenewal",
        "设备凭据到期前续签 refreshAtElapsedMillis=$refreshAtElapsedMillis"
    )
    // Re-reads isActive on every call, so cancellation during the refresh is seen.
    val isCurrent = { context.isActive }
    val config = CoreNetwork.defaultConfig
    val tokenRefreshProvider = config.tokenRefreshProvider
    var refreshed: String? = null
    if (tokenRefreshProvider != null) {
        // One coordinator per base URL so concurrent refreshes share a single request
        val coordinator = CoreNetwork.tokenRefreshRegistry.locksByTarget.getOrPut(config.defaultBaseUrl) {
            CoreTokenRefreshCoordinator()
        }
        // The refresh is tied to the coordinator's current generation and the normalized bearer.
        // It is skipped once the context is cancelled or the default config object is replaced;
        // a token the provider already replaced is returned as is.
        refreshed = coordinator.refresh(
            coordinator.generation.get(),
            _Util.normalizeBearer(accessToken),
            { !(isCurrent() && CoreNetwork.defaultConfig === config) },
            { config.accessTokenProvider?.invoke() },
            tokenRefreshProvider,
            false
        )
    }
    // Warns only when no new token came back, the context is still active and the store still
    // holds this renewal's token; if another path already replaced it, nothing is logged. The old
    // token is kept either way.
    if (refreshed.isNullOrBlank() && context.isActive && CoreAccessTokenStore.accessTokenState.value == accessToken) {
        CoreLogger.w(
            "TokenRenewal",
            "设备凭据提前续签本轮未完成，保留原凭据；等待下一次联网或真实失效请求"
        )
    }
}
