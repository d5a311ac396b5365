package com.selvero.xyxpos.core.network

/**
 * A confirmed device access token and the elapsed-realtime moment at which it should be renewed,
 * ahead of its expiry.
 */
data class CoreAccessTokenRenewal(
    val accessToken: String,
    val refreshAtElapsedMillis: Long,
)
