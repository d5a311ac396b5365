/*
 * Logs each HTTP exchange passing through an OkHttp chain as text: request line and headers,
 * response code and headers, and, for text-like content types, the full request and response
 * bodies. Bodies are not read ahead. The request body is wrapped so its bytes are copied to a
 * StateLayer logger as OkHttp writes them, and the response body is wrapped so bytes are copied as
 * the caller reads them. Every line carries a prefix with an id from the shared counter, so
 * interleaved calls can be told apart. If the call fails before the body was written, the body is
 * written into a discarding sink only to log it.
 */
package com.selvero.xyxpos.core.network

import java.util.concurrent.atomic.AtomicLong
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.ForwardingSink
import okio.ForwardingSource
import okio.Sink
import okio.Timeout
import okio.buffer

class CoreNetworkFullTextInterceptor : Interceptor {
    val output: (String) -> Unit = { value ->
        CoreNetworkLog.write(value)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // incrementAndGet makes the first id 1 and keeps ids distinct across threads and across
        // interceptor instances, because the counter lives in the companion.
        val requestId = sequence.incrementAndGet()
        val requestPrefix = "HTTP[$requestId] ${originalRequest.method} ${originalRequest.url}"

        output("$requestPrefix REQUEST method=${originalRequest.method}")
        output("$requestPrefix REQUEST headers:\n${fullText(originalRequest.headers)}")

        val originalBody = originalRequest.body
        var requestBodyWriteStarted = false
        val request = if (originalBody != null) {
            // The body's content type is logged on its own only when no explicit Content-Type
            // header exists, since otherwise the header dump already shows it.
            if (originalRequest.header("Content-Type") == null) {
                originalBody.contentType()?.let { output("$requestPrefix REQUEST bodyContentType=$it") }
            }
            // Only text-like bodies are wrapped; other bodies pass through unchanged and are never
            // logged.
            if (isText(originalBody.contentType()?.toString())) {
                val loggedBody = object : RequestBody() {
                    override fun contentLength(): Long = originalBody.contentLength()

                    override fun contentType(): MediaType? = originalBody.contentType()

                    override fun isOneShot(): Boolean = originalBody.isOneShot()

                    override fun writeTo(sink: BufferedSink) {
                        // Set before any bytes move, so the failure path knows this body was
                        // already at least partly logged and does not write it a second time.
                        requestBodyWriteStarted = true
                        // Takes the charset parameter of the content type, falling back to UTF-8
                        // when there is none or no content type at all.
                        val charset = originalBody.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                        val bodyLogger = StateLayer(charset) { value: String ->
                            output("$requestPrefix REQUEST body:\n$value")
                        }
                        // Copies every written chunk into the logger before passing it on.
                        val forwardingSink = object : ForwardingSink(sink) {
                            override fun write(source: Buffer, byteCount: Long) {
                                bodyLogger.accept(source, 0L, byteCount)
                                super.write(source, byteCount)
                            }
                        }
                        val bufferedForwardingSink = forwardingSink.buffer()
                        originalBody.writeTo(bufferedForwardingSink)
                        // The buffer over the forwarding sink gathers small writes; this flush
                        // pushes the remainder through write() so the logger has seen every byte
                        // before finish is called.
                        bufferedForwardingSink.flush()
                        // If writeTo throws, finish and the completion line are skipped.
                        bodyLogger.finish()
                        output("$requestPrefix REQUEST bodyComplete=true")
                    }
                }
                originalRequest.newBuilder()
                    .method(originalRequest.method, loggedBody)
                    .build()
            } else {
                originalRequest
            }
        } else {
            originalRequest
        }

        val response = try {
            chain.proceed(request)
        } catch (exception: Exception) {
            // The body is rewritten for logging only if the chain failed before writing it, it
            // exists, it is text and it is not one-shot.
            val canReadRequestBodyAfterFailure = !requestBodyWriteStarted &&
                originalBody != null &&
                !originalBody.isOneShot() &&
                isText(originalBody.contentType()?.toString())
            if (canReadRequestBodyAfterFailure) {
                output("$requestPrefix REQUEST bodyNotSent=true")
                try {
                    // Writes the unsent body into a discarding sink so that it still gets logged.
                    val sinkBuffer = object : Sink {
                        override fun write(source: Buffer, byteCount: Long) {
                            source.skip(byteCount)
                        }

                        override fun flush() = Unit

                        override fun timeout(): Timeout = Timeout.NONE

                        override fun close() = Unit
                    }.buffer()
                    // These conditions match those that built the logging wrapper, so request.body
                    // is that wrapper and writing it logs through StateLayer.
                    val requestBodyToLog = requireNotNull(request.body)
                    requestBodyToLog.writeTo(sinkBuffer)
                    sinkBuffer.flush()
                } catch (bodyException: Exception) {
                    // A failure while logging is attached to the original exception, which is
                    // still rethrown below.
                    exception.addSuppressed(bodyException)
                    output("$requestPrefix REQUEST bodyLogFailed ${bodyException.javaClass.name}: ${bodyException.message}")
                }
            }
            output("$requestPrefix FAILED ${exception.javaClass.name}: ${exception.message}")
            throw exception
        }

        output("$requestPrefix RESPONSE code=${response.code}")
        output("$requestPrefix RESPONSE headers:\n${fullText(response.headers)}")

        // Responses without a body or with a non-text body are returned untouched.
        val responseBody = response.body ?: return response
        if (!isText(responseBody.contentType()?.toString())) return response

        val charset = responseBody.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
        val bodyLogger = StateLayer(charset) { value: String ->
            output("$requestPrefix RESPONSE body:\n$value")
        }
        var responseBodyComplete = false
        val responseSource = responseBody.source()
        val loggedSource = object : ForwardingSource(responseSource) {
            override fun read(sink: Buffer, byteCount: Long): Long {
                val read = super.read(sink, byteCount)
                if (read > 0L) {
                    // super.read appends to sink, so the new bytes are its last read bytes; a sink
                    // holding 10 bytes after reading 5 gives start 5.
                    val start = sink.size - read
                    bodyLogger.accept(sink, start, read)
                }
                // The flag makes finish run once, whether the end comes from read returning -1 or
                // from close.
                if (read == -1L && !responseBodyComplete) {
                    responseBodyComplete = true
                    bodyLogger.finish()
                    output("$requestPrefix RESPONSE bodyComplete=true")
                }
                return read
            }

            override fun close() {
                // Closing before end of stream still emits what was read and marks the body
                // incomplete.
                if (!responseBodyComplete) {
                    bodyLogger.finish()
                    output("$requestPrefix RESPONSE bodyComplete=false (consumer closed early)")
                }
                super.close()
            }
        }.buffer()
        // Length and type are delegated so callers see the original metadata while reading through
        // the logging source.
        val loggedBody = object : ResponseBody() {
            override fun contentLength(): Long = responseBody.contentLength()

            override fun contentType(): MediaType? = responseBody.contentType()

            override fun source(): BufferedSource = loggedSource
        }
        return response.newBuilder()
            .body(loggedBody)
            .build()
    }

    companion object {
        val sequence = AtomicLong()

        fun isText(s: String?): Boolean {
            // A missing content type counts as text; "application/json; charset=utf-8" matches
            // json, "text/html" matches the prefix, "image/png" matches nothing.
            if (s == null) return true
            if (s.startsWith("text/", ignoreCase = true)) return true
            return listOf("json", "xml", "x-www-form-urlencoded", "javascript", "graphql").any { value ->
                s.contains(value, ignoreCase = true)
            }
        }

        /**
         * Builds one "name: value" line per header in order, keeping repeated names as separate
         * lines; no headers give an empty string.
         */
        fun fullText(headers: Headers): String {
            return buildString {
                for (index in 0 until headers.size) {
                    append(headers.name(index))
                    append(": ")
                    append(headers.value(index))
                    append('\n')
                }
            }
        }
    }
}
