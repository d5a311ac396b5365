/*
 * Logs each HTTP exchange as text blocks: the request before it is sent, then either the response
 * or the failure, which is then rethrown. Unless showSensitiveData is set, the URL query is
 * dropped, sensitive headers are masked, and body fields are redacted. Redaction works through
 * JSON parsing, or through a key=value regex for other text. Body previews are bounded by
 * maxLogBodyBytes. Request bodies are copied by writing them into a limited sink, and responses
 * are read with peekBody. JSON-shaped previews are pretty-printed.
 */
package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import okhttp3.MediaType
import java.util.Locale
import okhttp3.RequestBody
import okio.Buffer
import okio.buffer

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
            // This query-free URL is also the searchUrl of every log entry for the exchange.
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
            // request.header returns only the last value of a repeated header, so one value per
            // name is logged.
            request.headers.names().forEach { name ->
                val value = request.header(name).orEmpty()
                appendLine("  $name: ${networkHeaderValueForLog(name, value, showSensitiveData)}")
            }
            if (requestBody != null) {
                // contentLength may throw, or return -1 when unknown; both are shown as "unknown".
                val contentLength = runCatching { requestBody.contentLength() }.getOrNull()
                    ?.takeIf { it >= 0L }
                    ?.toString()
                    ?: "unknown"
                appendLine("bodyBytes: $contentLength")
                appendLine("bodyType: ${requestBody.contentType()}")
                // When logAllEndpointBodies is false, the body is never read.
                val bodyLog = if (!logAllEndpointBodies) {
                    NetworkBodyLog("<details not logged for this endpoint>", false)
                } else {
                    val mediaType = requestBody.contentType()
                    when {
                        // A null media type counts as binary.
                        !isTextBodyForNetworkLog(mediaType) -> NetworkBodyLog("<binary body>", false)
                        // The disabled case is still marked truncated, so the log shows
                        // "bodyTruncated: true".
                        maxLogBodyBytes <= 0L -> NetworkBodyLog("<body logging disabled>", true)
                        // A declared length over the cap skips reading. An unknown length (-1)
                        // falls through to the capture.
                        runCatching { requestBody.contentLength() }.getOrDefault(-1L) > maxLogBodyBytes ->
                            NetworkBodyLog("<body exceeds $maxLogBodyBytes bytes>", true)
                        else -> runCatching {
                            // Capturing one byte past the cap shows whether the body was longer.
                            // Example: with a cap of 1024 and a 2000-byte body, 1025 bytes come
                            // back, so the body is marked truncated and the first 1024 bytes are
                            // kept.
                            val preview = requestBody.captureNetworkPreview(maxLogBodyBytes + 1L)
                                ?: return@runCatching NetworkBodyLog(
                                    "<one-shot or duplex body: not consumed for logging>",
                                    false,
                                )
                            val truncated = preview.size > maxLogBodyBytes
                            // toInt cannot overflow because the cap is at most 1 MiB.
                            val bytes = if (truncated) preview.copyOf(maxLogBodyBytes.toInt()) else preview
                            // Cutting at the byte cap can split a multibyte character; String
                            // decoding then inserts a replacement character.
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
        }.toString(), searchUrl = url)

        // The response log is written before the response is returned, so the caller still gets an
        // unread body.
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
                searchUrl = url,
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
            // The same error is rethrown after logging, so callers see the failure unchanged.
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
                appendLine("  $name: ${networkHeaderValueForLog(name, value, showSensitiveData)}")
            }
            if (responseBody != null) {
                // -1 means the length is unknown.
                val contentLength = responseBody.contentLength().takeIf { it >= 0L }?.toString() ?: "unknown"
                appendLine("bodyBytes: $contentLength")
                appendLine("bodyType: ${responseBody.contentType()}")
                val bodyLog = if (!logAllEndpointBodies) {
                    NetworkBodyLog("<details not logged for this endpoint>", false)
                } else {
                    val mediaType = responseBody.contentType()
                    when {
                        !isTextBodyForNetworkLog(mediaType) -> NetworkBodyLog("<binary body>", false)
                        // Unlike requests, responses have no declared-length check; peekBody
                        // already bounds the read.
                        maxLogBodyBytes <= 0L -> NetworkBodyLog("<body logging disabled>", true)
                        else -> runCatching {
                            // peekBody leaves the response body unread for the caller.
                            val preview = response.peekBody(maxLogBodyBytes + 1L).bytes()
                            // The response is also flagged as truncated when its declared length
                            // exceeds the cap, even if the peek returned no more than the cap.
                            val truncated = preview.size > maxLogBodyBytes ||
                                responseBody.contentLength() > maxLogBodyBytes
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
        }, searchUrl = url)
    }
}


/**
 * These names are compared case-insensitively in networkHeaderValueForLog.
 */
private val SENSITIVE_NETWORK_HEADERS = setOf(
    "Authorization",
    "Cookie",
    "Set-Cookie",
    "Proxy-Authorization",
)

/**
 * Entries are in normalized form, lowercase letters and digits only, so "access_token" and
 * "Access-Token" both match "accesstoken". Matching is exact: "userToken" normalizes to
 * "usertoken", which is not listed.
 */
private val SENSITIVE_NETWORK_BODY_FIELDS = setOf(
    "password",
    "passwd",
    "pwd",
    "oldpassword",
    "newpassword",
    "confirmpassword",
    "shortpassword",
    "loginpassword",
    "paypassword",
    "tradepassword",
    "pin",
    "token",
    "accesstoken",
    "refreshtoken",
    "authorization",
    "cookie",
    "sessionid",
    "secret",
    "apikey",
    "mobile",
    "phone",
    "phonenumber",
    "telephone",
    "tel",
    "email",
    "idcard",
    "identitycard",
    "credentialno",
    "bankcardno",
    "cardnumber",
    "cvv",
    "authcode",
    "qrcode",
    "barcode",
    "openid",
    "paymentpayload",
    "qris",
    "qriscode",
    "paycode",
    "checkouturl",
    "memberid",
    "membercode",
    "membername",
    "membertext",
    "vipid",
    "vipcode",
    "vipname",
    "customerid",
    "customername",
    "userid",
    "employeeid",
    "staffid",
    "birthday",
    "birthdate",
    "address",
    "deviceid",
    "devicesn",
    "serialno",
    "serialnumber",
)

/**
 * Group 1 holds the optionally quoted key and its ":" or "=" separator. The value is a quoted
 * string with escapes, or a bare run up to a comma, brace, bracket, "&" or whitespace. Example:
 * "password=abc&x=1" becomes password="<redacted>"&x=1.
 */
private val SENSITIVE_TEXT_FIELD_REGEX =
    Regex(
        """(?i)([\"']?(?:""" +
            """password|passwd|pwd|old[_-]?password|new[_-]?password|confirm[_-]?password|short[_-]?password|login[_-]?password|pay[_-]?password|trade[_-]?password|pin|""" +
            """token|access[_-]?token|refresh[_-]?token|authorization|cookie|session[_-]?id|secret|api[_-]?key|""" +
            """mobile|phone|phone[_-]?number|telephone|tel|email|id[_-]?card|identity[_-]?card|credential[_-]?no|""" +
            """bank[_-]?card[_-]?no|card[_-]?number|cvv|auth[_-]?code|qr[_-]?code|bar[_-]?code|open[_-]?id|payment[_-]?payload|""" +
            """qris|qris[_-]?code|pay[_-]?code|checkout[_-]?url|member[_-]?id|member[_-]?code|member[_-]?name|member[_-]?text|""" +
            """vip[_-]?id|vip[_-]?code|vip[_-]?name|customer[_-]?id|customer[_-]?name|user[_-]?id|employee[_-]?id|staff[_-]?id|""" +
            """birthday|birth[_-]?date|address|device[_-]?id|device[_-]?sn|serial[_-]?no|serial[_-]?number""" +
            """)[\"']?\s*[:=]\s*)(?:\"(?:\\.|[^\"\\])*\"|'(?:\\.|[^'\\])*'|[^,}\]&\s]+)""",
    )

/**
 * Only the type and subtype are checked, so "application/problem+json" counts as text and
 * "image/png" does not.
 */
internal fun isTextBodyForNetworkLog(type: MediaType?): Boolean {
    if (type == null) {
        return false
    }
    val typeName = type.type.lowercase(Locale.ROOT)
    val subtypeName = type.subtype.lowercase(Locale.ROOT)
    return typeName == "text" ||
        subtypeName.contains("json") ||
        subtypeName.contains("xml") ||
        subtypeName == "x-www-form-urlencoded" ||
        subtypeName == "javascript" ||
        subtypeName == "graphql"
}

internal fun networkHeaderValueForLog(headerName: String, value: String, skipRedaction: Boolean): String {
    if (skipRedaction) {
        return value
    }
    return when {
        // Authorization alone tells a blank value apart from a present one.
        headerName.equals("Authorization", ignoreCase = true) -> {
            if (value.trim().isEmpty()) "<empty>" else "<redacted>"
        }
        SENSITIVE_NETWORK_HEADERS.any { sensitiveHeader -> headerName.equals(sensitiveHeader, ignoreCase = true) } -> {
            "<redacted>"
        }
        else -> value
    }
}

private fun redactSensitiveJsonValue(node: Any?) {
    when (node) {
        is JSONObject -> {
            // Keys are copied first because values are replaced while iterating.
            node.keys.toList().forEach { key ->
                val child = node[key]
                val normalizedKey = key.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
                // A sensitive key has its whole value replaced, nested objects included, with no
                // descent into it. Scalars outside objects are left as they are.
                if (normalizedKey in SENSITIVE_NETWORK_BODY_FIELDS) {
                    node[key] = "<redacted>"
                } else {
                    redactSensitiveJsonValue(child)
                }
            }
        }
        is JSONArray -> node.forEach(::redactSensitiveJsonValue)
    }
}

internal fun sanitizeNetworkBodyForLog(text: String, skipRedaction: Boolean): String {
    if (skipRedaction) {
        return text
    }
    // Truncated JSON previews fail to parse here and fall back to the regex path.
    val parsed = runCatching { JSON.parse(text) }.getOrNull()
    if (parsed != null) {
        redactSensitiveJsonValue(parsed)
        // The logged JSON is the re-serialized tree, not the original text.
        return JSON.toJSONString(parsed)
    }
    return SENSITIVE_TEXT_FIELD_REGEX.replace(text) { match ->
        match.groupValues[1] + "\"<redacted>\""
    }
}

private fun appendJsonLineBreak(builder: StringBuilder, indent: Int) {
    // Each indent level adds two spaces.
    builder.append('\n')
    repeat(indent) {
        builder.append("  ")
    }
}

// Pretty-prints a balanced JSON object or array; returns null when the text is not one.
private fun tryPrettyJson(raw: String): String? {
    val trimmed = raw.trim()
    if (trimmed.isEmpty() || (trimmed.first() != '{' && trimmed.first() != '[')) {
        return null
    }

    // The first pass checks only that brackets, ignoring those inside strings, are balanced and
    // that the outermost one closes on the last character. Example: "{}{}" is rejected because the
    // stack empties at index 1.
    val closeStack = ArrayDeque<Char>()
    var inString = false
    var escaped = false
    trimmed.forEachIndexed { index, char ->
        if (inString) {
            if (escaped) {
                escaped = false
            } else if (char == '\\') {
                escaped = true
            } else if (char == '"') {
                inString = false
            }
            return@forEachIndexed
        }

        when (char) {
            '"' -> inString = true
            '{', '[' -> closeStack.addLast(char)
            '}' -> if (closeStack.removeLastOrNull() != '{' || (closeStack.isEmpty() && index != trimmed.lastIndex)) return null
            ']' -> if (closeStack.removeLastOrNull() != '[' || (closeStack.isEmpty() && index != trimmed.lastIndex)) return null
        }
    }
    if (inString || closeStack.isNotEmpty()) {
        return null
    }

    // The second pass drops whitespace outside strings, puts a space after each ":" and starts a
    // new line after each ",". Example: {"a":[1,2]} becomes five indented lines plus the closing
    // brace.
    val builder = StringBuilder(trimmed.length + 256)
    var indent = 0
    var inJsonString = false
    var jsonEscaped = false
    trimmed.forEachIndexed { index, char ->
        if (inJsonString) {
            builder.append(char)
            if (jsonEscaped) {
                jsonEscaped = false
            } else if (char == '\\') {
                jsonEscaped = true
            } else if (char == '"') {
                inJsonString = false
            }
            return@forEachIndexed
        }

        when (char) {
            '"' -> {
                builder.append(char)
                inJsonString = true
            }
            '{', '[' -> {
                builder.append(char)
                val closeChar = if (char == '{') '}' else ']'
                // An empty container stays on one line; "{ }" prints as "{}".
                val next = trimmed.drop(index + 1).firstOrNull { !it.isWhitespace() }
                if (next != closeChar) {
                    indent += 1
                    appendJsonLineBreak(builder, indent)
                }
            }
            '}', ']' -> {
                val openChar = if (char == '}') '{' else '['
                // This matches the look-ahead for openers, so an empty container closes without a
                // line break or an indent change.
                val previous = trimmed.substring(0, index).lastOrNull { !it.isWhitespace() }
                if (previous != openChar) {
                    indent -= 1
                    appendJsonLineBreak(builder, indent)
                }
                builder.append(char)
            }
            ',' -> {
                builder.append(char)
                appendJsonLineBreak(builder, indent)
            }
            ':' -> builder.append(": ")
            '\n', '\r', '\t', ' ' -> Unit
            else -> builder.append(char)
        }
    }
    return builder.toString()
}

private fun StringBuilder.appendNetworkBody(log: NetworkBodyLog) {
    append("body:\n")
    val displayBody = log.text.ifEmpty { null }
    // Non-JSON text has CR and LF escaped so the body stays on one line; truncated JSON lands here
    // too.
    append(
        displayBody?.let { text ->
            tryPrettyJson(text) ?: text.replace("\r", "\\r").replace("\n", "\\n")
        } ?: "<empty>",
    )
    append('\n')
    if (log.truncated) {
        append("bodyTruncated: true\n")
    }
}

/**
 * Up to maxBytes of the body as written for sending, or null for a one-shot or duplex body,
 * which must not be consumed for logging.
 */
internal fun RequestBody.captureNetworkPreview(maxBytes: Long): ByteArray? {
    // Writing such a body for a preview would consume the only copy meant for the network.
    if (isOneShot() || isDuplex()) return null
    val captured = Buffer()
    // Only bytes that the buffered sink has passed down reach captured; flush pushes the rest when
    // writeTo finishes normally.
    val sink = CoreNetworkRequestBodyPreviewSink(maxBytes, captured, PreviewLimitReached()).buffer()
    try {
        writeTo(sink)
        sink.flush()
    } catch (limit: PreviewLimitReached) {
        // The preview is full; the rest of the body is not needed.
    }
    // This drains the buffer, so the bytes are returned once.
    return captured.readByteArray()
}
