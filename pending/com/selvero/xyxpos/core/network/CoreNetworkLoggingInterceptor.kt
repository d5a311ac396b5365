package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.log.CoreLogger

import kotlin.text.Charsets

import okhttp3.Interceptor
import okhttp3.Response

class CoreNetworkLoggingInterceptor(
    maxLogBodyBytes: Long,
    private val showSensitiveData: Boolean,
    private val logAllEndpointBodies: Boolean,
) : Interceptor {
    // Body previews are capped at 1 MiB.
    private val maxLogBodyBytes = maxLogBodyBytes.coerceIn(0L, 1048576L)

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = if (showSensitiveData) {
            request.url.toString()
        } else {
            // Without sensitive data the query string is dropped from every log line, including
            // the failure log.
            request.url.newBuilder().query(null).build().toString()
        }
        val method = request.method
        val startTime = System.currentTimeMillis()
        val requestBody = request.body

        CoreLogger.network(tag = "CoreNetwork", message = buildString {
            appendLine("========== HTTP REQUEST ==========")
            appendLine("url: $url")
            appendLine("method: $method")
            appendLine("headers:")
            // names() is distinct and header(name) yields one value, so a repeated header logs
            // only one of its values.
            request.headers.names().forEach { name ->
                val value = request.header(name).orEmpty()
                appendLine("  $name: ${name.networkHeaderValueForLog(value, showSensitiveData)}")
            }
            if (requestBody != null) {
                // contentLength() may throw or return -1. Both are logged as "unknown".
                val contentLength = runCatching { requestBody.contentLength() }.getOrNull()
                    ?.takeIf { it >= 0L }
                    ?.toString()
                    ?: "unknown"
                appendLine("bodyBytes: $contentLength")
                appendLine("bodyType: ${requestBody.contentType()}")
                val bodyLog = if (!logAllEndpointBodies) {
                    NetworkBodyLog("<details not logged for this endpoint>", false)
                } else {
                    val mediaType = requestBody.contentType()
                    when {
                        !isTextBodyForNetworkLog(mediaType) -> NetworkBodyLog("<binary body>", false)
                        // A cap of 0 turns body logging off, and the entry is flagged as
                        // truncated.
                        maxLogBodyBytes <= 0L -> NetworkBodyLog("<body logging disabled>", true)
                        // An unknown length (-1) or a failed length lookup falls through to the
                        // bounded capture.
                        runCatching { requestBody.contentLength() }.getOrDefault(-1L) > maxLogBodyBytes ->
                            NetworkBodyLog("<body exceeds $maxLogBodyBytes bytes>", true)
                        else -> runCatching {
                            // Reads one byte past the cap to tell "exactly at the cap" from "over
                            // it". With a cap of 1024, a 1025-byte preview is flagged truncated
                            // and cut to 1024. A null preview means the body was left unread.
                            val preview = requestBody.captureNetworkPreview(maxLogBodyBytes + 1L)
                                ?: return@runCatching NetworkBodyLog(
                                    "<one-shot or duplex body: not consumed for logging>",
                                    false,
                                )
                            val truncated = preview.size > maxLogBodyBytes
                            // toInt() cannot overflow because the cap is at most 1048576.
                            val bytes = if (truncated) preview.copyOf(maxLogBodyBytes.toInt()) else preview
                            // A media type without a charset is decoded as UTF-8.
                            val charset = mediaType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                            NetworkBodyLog(
                                sanitizeNetworkBodyForLog(String(bytes, charset), showSensitiveData),
                                truncated,
                            )
                        }.getOrElse { failure ->
                            NetworkBodyLog("<body unavailable: ${failure::class.java.simpleName}>", false)
                        }
                    }
                }
                appendNetworkBody(bodyLog)
            }
            append("==================================")
        }.toString(), url = url)

        // The response is logged only after it arrives. A failure is logged and then rethrown
        // unchanged, so callers see the same exception.
        return try {
            chain.proceed(request).also { response ->
                logResponse(
                    response = response,
                    url = url,
                    duration = System.currentTimeMillis() - startTime,
                )
            }
        } catch (error: Throwable) {
            val duration = System.currentTimeMillis() - startTime
            CoreLogger.network(
                tag = "CoreNetwork",
                url = url,
                message = buildString {
                    appendLine("========== HTTP FAILED ==========")
                    appendLine("url: $url")
                    appendLine("method: $method")
                    appendLine("duration: ${duration}ms")
                    appendLine("errorType: ${error::class.java.name}")
                    appendLine("error: ${error.message}")
                    append("=================================")
                },
            )
            CoreLogger.e(tag = "CoreNetwork", message = "network request failed url=$url", throwable = error)
            throw error
        }
    }

    private fun logResponse(response: Response, url: String, duration: Long) {
        val responseBody = response.body
        CoreLogger.network(tag = "CoreNetwork", message = buildString {
            appendLine("========== HTTP RESPONSE =========")
            appendLine("url: $url")
            appendLine("method: ${response.request.method}")
            appendLine("code: ${response.code}")
            appendLine("success: ${response.isSuccessful}")
            appendLine("duration: ${duration}ms")
            appendLine("headers:")
            response.headers.names().forEach { name ->
                val value = response.header(name).orEmpty()
                appendLine("  $name: ${name.networkHeaderValueForLog(value, showSensitiveData)}")
            }
            if (responseBody != null) {
                // Unlike the request side, contentLength() here is not guarded.
                val contentLength = responseBody.contentLength().takeIf { it >= 0L }?.toString() ?: "unknown"
                appendLine("bodyBytes: $contentLength")
                appendLine("bodyType: ${responseBody.contentType()}")
                val bodyLog = if (!logAllEndpointBodies) {
                    NetworkBodyLog("<details not logged for this endpoint>", false)
                } else {
                    val mediaType = responseBody.contentType()
                    when {
                        !isTextBodyForNetworkLog(mediaType) -> NetworkBodyLog("<binary body>", false)
                        maxLogBodyBytes <= 0L -> NetworkBodyLog("<body logging disabled>", true)
                        else -> runCatching {
                            // peekBody leaves the response body unread for the caller.
                            val preview = response.peekBody(maxLogBodyBytes + 1L).bytes()
                            // Also flags truncation when the declared length is over the cap, even
                            // if the preview itself is short.
                            val truncated = preview.size > maxLogBodyBytes ||
                                responseBody.contentLength() > maxLogBodyBytes
                            // Bytes are cut only when the preview itself exceeds the cap.
                            val bytes = if (preview.size > maxLogBodyBytes) {
                                preview.copyOf(maxLogBodyBytes.toInt())
                            } else {
                                preview
                            }
                            val charset = mediaType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                            NetworkBodyLog(
                                sanitizeNetworkBodyForLog(String(bytes, charset), showSensitiveData),
                                truncated,
                            )
                        }.getOrElse { failure ->
                            NetworkBodyLog("<body unavailable: ${failure::class.java.simpleName}>", false)
                        }
                    }
                }
                appendNetworkBody(bodyLog)
            }
            append("==================================")
        }, url = url)
    }
}
