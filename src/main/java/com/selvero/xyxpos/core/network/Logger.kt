package com.selvero.xyxpos.core.network

import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Call factories of the backend client.
 */
object Logger {
    /**
     * Call factory (kind 25) of one base URL: every call goes through that base URL's client.
     */
    class Builder(
        val baseUrl: HttpUrl,
        @Suppress("unused") private val kind: Int,
        private val client: OkHttpClient,
    ) : Call.Factory {
        override fun newCall(request: Request): Call = client.newCall(request)
    }
}
