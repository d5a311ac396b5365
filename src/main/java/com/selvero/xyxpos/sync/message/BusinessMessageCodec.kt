/*
 * Converts business messages to and from a JSON envelope tagged with a fixed protocol string.
 * encode writes every listed key, using JSON null for absent ids and business key, so decodeJson
 * can read each one back. decode and decodeOrNull parse the text and pass the object to
 * decodeJson, which checks the shop id, endpoints and field types. The helpers treat a missing key
 * as absent, but a present key of the wrong JSON type throws IllegalArgumentException.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import org.json.JSONArray
import org.json.JSONObject

object BusinessMessageCodec {
    /**
     * Enum values are written by name and sets as arrays, so decodeJson maps the names back to
     * enum entries.
     */
    fun encode(message: BusinessMessage): String {
        return JSONObject()
            .put("protocol", "xyxpos_business_message")
            .put("version", 3)
            .put("messageId", message.messageId)
            .put("type", message.type.name)
            .put("shopId", message.shopId)
            .put("masterDataVersion", message.masterDataVersion)
            .put("sourceSn", message.sourceSn)
            .put("sourceEndpoint", message.sourceEndpoint.name)
            .put("targetEndpoints", JSONArray(message.targetEndpoints.map { it.name }))
            .put("targetSns", JSONArray(message.targetSns.toList()))
            .put("orderId", message.orderId ?: JSONObject.NULL)
            .put("tableId", message.tableId ?: JSONObject.NULL)
            .put("businessKey", message.businessKey ?: JSONObject.NULL)
            .put("body", message.body)
            .put("requireAck", message.requireAck)
            .put("createdAtMillis", message.createdAtMillis)
            .toString()
    }

    /**
     * Returns null only for unparseable text or a different protocol; a matching envelope with bad
     * fields still throws from decodeJson.
     */
    fun decodeOrNull(topicShopId: Long?, body: String): BusinessMessage? {
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
        if (json.optString("protocol") != "xyxpos_business_message") return null
        return decodeJson(json, topicShopId)
    }

    /**
     * Unlike decodeOrNull, malformed JSON throws a JSONException here.
     */
    fun decode(topicShopId: Long?, body: String): BusinessMessage {
        return decodeJson(JSONObject(body), topicShopId)
    }

    fun decodeJson(
        json: JSONObject,
        topicShopId: Long?,
    ): BusinessMessage {
        require(json.optString("protocol") == "xyxpos_business_message") {
            "Unsupported business message protocol: ${json.optString("protocol")}"
        }
        val typeName = json.getString("type")
        val sourceEndpointName = optionalString(json, "sourceEndpoint")
        // The envelope's shopId wins; the topic's shopId is only used when the envelope has none.
        val shopId = if (json.has("shopId")) {
            // A shopId key that holds JSON null or a non-number fails here instead of falling back
            // to the topic's shop id.
            val envelopeShopId = requireNotNull(optionalLong(json, "shopId"))
            require(envelopeShopId > 0L) { "业务消息 shopId 无效" }
            envelopeShopId
        } else {
            requireNotNull(topicShopId?.takeIf { it > 0 }) { "业务消息缺少有效 shopId" }
        }
        // Example: envelope shop 7 with topic 7 or a null topic passes, but topic 8 fails.
        require(topicShopId == null || topicShopId == shopId) { "业务消息内外层店铺不一致" }

        // Unknown type or source names fall back to UNKNOWN, but an unknown target endpoint name
        // throws; a missing masterDataVersion becomes 0 and a missing createdAtMillis becomes the
        // current time.
        return BusinessMessage(
            messageId = json.getString("messageId"),
            type = BusinessMessageType.entries.firstOrNull { it.name == typeName } ?: BusinessMessageType.UNKNOWN,
            shopId = shopId,
            masterDataVersion = longOrDefault(json, "masterDataVersion", 0L),
            sourceSn = optionalString(json, "sourceSn").orEmpty(),
            sourceEndpoint = BusinessMessageEndpoint.entries.firstOrNull { it.name == sourceEndpointName }
                ?: BusinessMessageEndpoint.UNKNOWN,
            targetEndpoints = stringSet(json, "targetEndpoints").mapTo(linkedSetOf()) { name ->
                requireNotNull(BusinessMessageEndpoint.entries.firstOrNull { it.name == name }) {
                    "Invalid business target endpoint=$name"
                }
            },
            targetSns = stringSet(json, "targetSns"),
            orderId = optionalLong(json, "orderId"),
            tableId = optionalLong(json, "tableId"),
            businessKey = optionalString(json, "businessKey")?.takeIf { it.isNotBlank() },
            body = optionalString(json, "body").orEmpty(),
            requireAck = if (json.has("requireAck")) requireNotNull(optionalBoolean(json, "requireAck")) else false,
            createdAtMillis = longOrDefault(json, "createdAtMillis", System.currentTimeMillis()),
        )
    }

    /**
     * Returns the raw type name without building a message; a missing type gives an empty string,
     * while bad JSON or another protocol gives null.
     */
    fun peekBusinessTypeName(body: String): String? {
        return runCatching {
            val json = JSONObject(body)
            if (json.optString("protocol") != "xyxpos_business_message") return@runCatching null
            json.optString("type")
        }.getOrNull()
    }

    /**
     * Duplicates collapse and insertion order is kept; a non-array value, or any element that is
     * not a non-blank string, throws.
     */
    fun stringSet(json: JSONObject, key: String): Set<String> {
        if (!json.has(key)) return emptySet()
        val array = json.opt(key) as? JSONArray
            ?: throw IllegalArgumentException("Invalid business targets field=$key value=${json.opt(key)}")
        return buildSet {
            for (index in 0 until array.length()) {
                val value = array.get(index) as? String
                require(!value.isNullOrBlank()) { "Invalid business target field=$key index=$index value=${array.get(index)}" }
                add(value)
            }
        }
    }

    /**
     * Any JSON number converts, so 3.9 becomes 3; JSON null and strings give null.
     */
    private fun optionalLong(json: JSONObject, key: String): Long? {
        return (json.opt(key) as? Number)?.toLong()
    }

    private fun optionalBoolean(json: JSONObject, key: String): Boolean? {
        return json.opt(key) as? Boolean
    }

    /**
     * A key that is present but holds JSON null or a non-numeric value throws instead of using the
     * default.
     */
    fun longOrDefault(json: JSONObject, key: String, default: Long): Long {
        return if (json.has(key)) {
            requireNotNull(optionalLong(json, key)) { "Missing business number field=$key" }
        } else {
            default
        }
    }

    /**
     * Numbers and booleans are rejected rather than converted to text.
     */
    fun optionalString(json: JSONObject, key: String): String? {
        return when (val value = json.opt(key)) {
            JSONObject.NULL -> null
            is String -> value
            null -> null
            else -> throw IllegalArgumentException("Invalid business text field=$key value=$value")
        }
    }
}
