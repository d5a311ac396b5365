/*
 * Merges configured common and dynamic params into outgoing OkHttp requests, trims fractional
 * seconds from date-time values, and sets, replaces or strips shopId. The interceptor builds the
 * merged map and two shop flags, then withCoreCommonParams works in a fixed order. It rewrites
 * date-time query values, then date-time fields in a JSON body, then applies the shop rules to the
 * query, and finally adds params to the query for GET and DELETE or to a JSON object body for
 * POST, PUT and PATCH. Each stage hands on the request it received when it changes nothing.
 */
package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody
import java.nio.charset.Charset

/**
 * Adds the config's common and dynamic params to each request. Under an enforced shop context the
 * request's own shopId is replaced by the trusted one; a request marked to skip the shop context
 * loses its shopId.
 */
class CoreNetworkCommonParamsInterceptor(
    private val configProvider: () -> CoreNetworkConfig,
) : Interceptor {
    /**
     * The config is read on every call, so config changes apply to the next request. Skipping sets
     * shopFromBody, which strips shopId and adds none; enforcing sets shopFromUrl and allows
     * autofill; with neither flag, the request's shopId is left as sent.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val config = configProvider()
        val request = chain.request()
        // A missing header gives null, and the nullable equals returns false for it.
        val skipShopContext = request.header("X-Core-Skip-Shop-Context").equals("true", ignoreCase = true)
        val dynamicParams = config.dynamicParamsProvider?.invoke().orEmpty()
        val params = LinkedHashMap<String, Any?>()
        params.putAll(config.commonParams)
        // A dynamic param replaces a common one of the same name.
        params.putAll(dynamicParams)
        // A shopId key whose value is null still enables enforcement; any shopId the request
        // carries is then removed and none is added.
        val enforceShopContext = !skipShopContext && config.enforceTrustedShopContext &&
            params.keys.any { it.equals("shopId", ignoreCase = true) }
        val shopId = if (skipShopContext) null else shopContextParamValue(params)
        return chain.proceed(
            request.withCoreCommonParams(
                params = params,
                shopId = shopId,
                shopFromUrl = enforceShopContext,
                shopFromBody = skipShopContext,
                allowAutofillShopId = enforceShopContext,
            )
        )
    }
}

/**
 * Matches only a date, a space or T, hh:mm:ss and 1 to 9 fraction digits; a zone suffix or a
 * missing fraction means no match.
 */
private val BACKEND_FRACTIONAL_DATE_TIME_PATTERN =
    Regex("""^(\d{4}-\d{2}-\d{2})[ T](\d{2}:\d{2}:\d{2})\.\d{1,9}$""")

// Value of the last "shopId" entry, matched ignoring case.
private fun shopContextParamValue(params: LinkedHashMap<String, Any?>): Any? {
    // If both "shopId" and "SHOPID" exist, the later entry wins, so a dynamic param beats a common
    // one even when the casing differs.
    return params.entries.lastOrNull { it.key.equals("shopId", ignoreCase = true) }?.value
}

/**
 * The bare names match in any case, the camelCase suffixes only as written. So "createdAt" matches
 * and "format" does not, while "_AT" matches.
 */
private fun isBackendDateTimeField(key: String): Boolean {
    return key.equals("time", ignoreCase = true) ||
        key.equals("date", ignoreCase = true) ||
        key.equals("at", ignoreCase = true) ||
        key.equals("timestamp", ignoreCase = true) ||
        key.endsWith("Time") ||
        key.endsWith("Date") ||
        key.endsWith("At") ||
        key.endsWith("Timestamp") ||
        key.endsWith("_time", ignoreCase = true) ||
        key.endsWith("_date", ignoreCase = true) ||
        key.endsWith("_at", ignoreCase = true) ||
        key.endsWith("_timestamp", ignoreCase = true)
}

/**
 * Rewrites strings under a date-time key in place, and returns true only if something changed, so
 * callers can skip re-serializing. An array element counts when a qualifying key holds the array,
 * even through nested arrays, e.g. {"dates": [["..."]]}. Non-container values fall through and
 * return false.
 */
private fun normalizeBackendSecondPrecisionTimes(value: Any?, currentKey: String? = null): Boolean {
    var changed = false
    when (value) {
        is JSONObject -> {
            // Iterates a snapshot of the keys, so writes into value happen outside its live key
            // set.
            value.keys.toList().forEach { key ->
                val item = value[key]
                if (item is String && isBackendDateTimeField(key)) {
                    val normalized = item.toBackendSecondPrecision()
                    if (normalized != item) {
                        value[key] = normalized
                        changed = true
                    }
                } else if (normalizeBackendSecondPrecisionTimes(item, key)) {
                    changed = true
                }
            }
        }
        is JSONArray -> {
            value.indices.forEach { index ->
                val item = value[index]
                val isSameJsonArray = currentKey != null && isBackendDateTimeField(currentKey)
                if (item is String && isSameJsonArray) {
                    val normalized = item.toBackendSecondPrecision()
                    if (normalized != item) {
                        value[index] = normalized
                        changed = true
                    }
                } else if (normalizeBackendSecondPrecisionTimes(item, currentKey)) {
                    changed = true
                }
            }
        }
    }
    return changed
}

// Drops the fractional seconds from "yyyy-MM-dd[ T]HH:mm:ss.fff" values.
private fun String.toBackendSecondPrecision(): String {
    // "yyyy-MM-ddT10:20:30.123" becomes "yyyy-MM-dd 10:20:30", and the T turns into a space; a
    // value without a match is returned as is.
    val match = BACKEND_FRACTIONAL_DATE_TIME_PATTERN.matchEntire(this) ?: return this
    val datePart = match.groupValues[1]
    val timePart = match.groupValues[2]
    return "$datePart $timePart"
}

/**
 * shopId entries in params are never copied by the param loops; the shop value only arrives
 * through the shop rules. Methods other than the five named get only time trimming and the query
 * shop rules.
 */
fun Request.withCoreCommonParams(
    params: Map<String, Any?>,
    shopId: Any?,
    shopFromUrl: Boolean,
    shopFromBody: Boolean,
    allowAutofillShopId: Boolean
): Request {
    val queryIndexedRequest = run {
        val url = url
        val normalizedQueryItems = mutableListOf<Triple<String, String?, String?>>()
        var hasChanges = false
        for (index in 0 until url.querySize) {
            val name = url.queryParameterName(index)
            val originalValue = url.queryParameterValue(index)
            val normalizedValue = if (isBackendDateTimeField(name)) {
                originalValue?.toBackendSecondPrecision()
            } else {
                originalValue
            }
            if (originalValue != normalizedValue) {
                hasChanges = true
            }
            normalizedQueryItems.add(Triple(name, originalValue, normalizedValue))
        }
        if (!hasChanges) {
            this
        } else {
            val builder = url.newBuilder()
            // The query is cleared and every parameter re-added in order; a null value comes back
            // as a bare name.
            builder.query(null)
            normalizedQueryItems.forEach { (name, _, value) ->
                builder.addQueryParameter(name, value)
            }
            newBuilder()
                .url(builder.build())
                .build()
        }
    }

    val normalizedTimeRequest = run {
        val body = queryIndexedRequest.body ?: return@run queryIndexedRequest
        val contentType = body.contentType() ?: return@run queryIndexedRequest
        // Only content types containing "json", such as "application/json; charset=utf-8", are
        // read.
        if (!contentType.toString().contains("json", ignoreCase = true)) {
            return@run queryIndexedRequest
        }
        val buffer = okio.Buffer()
        body.writeTo(buffer)
        val charset = contentType.charset(Charset.forName("UTF-8"))
            ?: Charset.forName("UTF-8")
        val payload = buffer.readString(buffer.size, charset)
        // A payload that fails to parse leaves the body as it was.
        val parsed = runCatching { JSON.parse(payload) }.getOrNull() ?: return@run queryIndexedRequest
        if (!normalizeBackendSecondPrecisionTimes(parsed)) {
            return@run queryIndexedRequest
        }
        // WriteMapNullValue keeps null fields instead of dropping them.
        val normalizedBody = JSON.toJSONString(parsed, SerializerFeature.WriteMapNullValue)
            .toRequestBody(contentType)
        queryIndexedRequest.newBuilder()
            .method(queryIndexedRequest.method, normalizedBody)
            .build()
    }

    // This first pass never autofills; it only replaces or removes shopId keys already in the
    // query, so a body request's URL gains no new shopId.
    val withQueryShopId = normalizedTimeRequest.withTrustedShopQueryParam(shopId, shopFromUrl, shopFromBody, false)
    return when (method.uppercase()) {
        "GET", "DELETE" -> {
            // The second pass allows autofill, so GET and DELETE get the trusted shopId appended
            // when it is missing.
            val requestWithShopId = withQueryShopId.withTrustedShopQueryParam(shopId, shopFromUrl, shopFromBody, allowAutofillShopId)
            val url = requestWithShopId.url
            if (params.isEmpty()) {
                requestWithShopId
            } else {
                val urlBuilder = url.newBuilder()
                var hasChanges = false
                // A param is added only when no query parameter has exactly that name, so values
                // already in the URL win over params.
                params.forEach { (key, value) ->
                    if (!key.equals("shopId", ignoreCase = true) && url.queryParameter(key) == null) {
                        urlBuilder.addQueryParameter(key, value?.toString())
                        hasChanges = true
                    }
                }
                if (hasChanges) {
                    requestWithShopId.newBuilder()
                        .url(urlBuilder.build())
                        .build()
                } else {
                    requestWithShopId
                }
            }
        }
        "POST", "PUT", "PATCH" -> {
            val body = withQueryShopId.body ?: return withQueryShopId
            val contentType = body.contentType() ?: return withQueryShopId
            if (!contentType.toString().lowercase().contains("json")) return withQueryShopId
            val buffer = okio.Buffer()
            body.writeTo(buffer)
            val charset = contentType.charset(Charset.forName("UTF-8")) ?: Charset.forName("UTF-8")
            val payload = buffer.readString(buffer.size, charset)
            // Only a payload that parses as an object is edited; otherwise the request goes on
            // unchanged.
            val json = runCatching { JSON.parseObject(payload) }.getOrNull() ?: return withQueryShopId
            var changed = false

            // Every casing is removed first, then at most one "shopId" is written. For example,
            // {"ShopId": 5} under enforcement with trusted value 9 becomes {"shopId": 9}; under
            // skip the keys are only removed.
            if (shopFromBody || shopFromUrl) {
                val existingShopKeys = json.keys.filter { it.equals("shopId", ignoreCase = true) }
                if (existingShopKeys.isNotEmpty()) {
                    existingShopKeys.forEach { json.remove(it) }
                    changed = true
                }
                if (!shopFromBody && shopId != null && (allowAutofillShopId || existingShopKeys.isNotEmpty())) {
                    json["shopId"] = shopId
                    changed = true
                }
            }

            // Existing body values win over params; containsKey is case-sensitive.
            params.forEach { (key, value) ->
                if (!key.equals("shopId", ignoreCase = true) && !json.containsKey(key)) {
                    json[key] = value
                    changed = true
                }
            }

            if (!changed) {
                withQueryShopId
            } else {
                val newBody = JSON.toJSONString(json, SerializerFeature.WriteMapNullValue)
                    .toRequestBody(contentType)
                withQueryShopId.newBuilder()
                    .method(method, newBody)
                    .build()
            }
        }
        else -> withQueryShopId
    }
}

/**
 * Under skip, every shopId parameter is removed. Otherwise, existing ones are replaced by a single
 * trusted "shopId", and one is added when missing only if autofill is allowed and the value is
 * non-null. For example, "?SHOPID=1&shopId=2" with trusted value 7 becomes "?shopId=7".
 */
private fun Request.withTrustedShopQueryParam(
    shopId: Any?,
    shopFromUrl: Boolean,
    shopFromBody: Boolean,
    allowAutofillShopId: Boolean
): Request {
    val url = url
    if (!shopFromBody && !shopFromUrl) {
        return this
    }

    val existingShopKeys = url.queryParameterNames.filter { it.equals("shopId", ignoreCase = true) }
    if (existingShopKeys.isEmpty() && !(allowAutofillShopId && !shopFromBody && shopId != null)) {
        return this
    }

    val urlBuilder = url.newBuilder()
    // removeAllQueryParameters matches names exactly, so each casing is removed by its own call.
    existingShopKeys.forEach { urlBuilder.removeAllQueryParameters(it) }
    if (!shopFromBody && shopId != null && (allowAutofillShopId || existingShopKeys.isNotEmpty())) {
        urlBuilder.addQueryParameter("shopId", shopId.toString())
    }
    return newBuilder()
        .url(urlBuilder.build())
        .build()
}
