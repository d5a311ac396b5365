/*
 * Serializes access-token refreshes so that callers which failed with the same token trigger at
 * most one refresh. Callers read generation before sending their request. A successful refresh, or
 * a failure when bumpOnFailure is set, increments it, so later callers that still hold the older
 * generation get null instead of refreshing again.
 */
package com.selvero.xyxpos.core.network

import java.util.concurrent.atomic.AtomicLong

class CoreTokenRefreshCoordinator {
    val generation = AtomicLong()
    private var refreshing = false

    @Synchronized
    fun refresh(
        startGeneration: Long,
        failedAuthorization: String,
        skipRefresh: () -> Boolean,
        currentAuthorization: () -> String?,
        refreshToken: () -> String?,
        bumpOnFailure: Boolean
    ): String? {
        if (skipRefresh()) return null
        val current = currentAuthorization().orEmpty()
        // Example: A and B both fail with token X. A refreshes to Y, so B finds Y here and reuses
        // it.
        if (current.isNotBlank() && current.normalizeBearer() != failedAuthorization) return current

        val sameGeneration = generation.get() == startGeneration
        if (!sameGeneration || refreshing) return null

        refreshing = true
        val refreshed = try {
            refreshToken()
                ?.takeIf { it.isNotBlank() }
                ?.takeIf { it.normalizeBearer() != failedAuthorization }
                ?.takeIf { !skipRefresh() }
        } catch (throwable: Throwable) {
            if (bumpOnFailure) generation.incrementAndGet()
            refreshing = false
            throw throwable
        }
        if (refreshed != null || bumpOnFailure) generation.incrementAndGet()
        refreshing = false
        return refreshed
    }
}
