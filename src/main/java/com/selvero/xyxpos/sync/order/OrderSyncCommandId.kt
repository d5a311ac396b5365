package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.parser.Feature
import com.alibaba.fastjson.serializer.SerializerFeature
import java.security.MessageDigest

/**
 * Content-derived id of an order sync command: "order-command-" and the SHA-256 (64 lowercase hex
 * digits) of the envelope's JSON with its commandId blanked, keys sorted and nulls written, so the
 * sender and the receiver compute the same id from the same snapshot.
 */
object OrderSyncCommandId {
    private const val PREFIX = "order-command-"

    fun fromJson(json: String): String {
        val root = JSON.parseObject(json, Feature.OrderedField)
            ?: throw IllegalArgumentException("Order sync payload is empty.")
        root["commandId"] = ""
        val canonical = JSON.toJSONString(sorted(root), SerializerFeature.WriteMapNullValue)
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
        return buildString(PREFIX.length + digest.size * 2) {
            append(PREFIX)
            for (byte in digest) {
                val value = byte.toInt() and 0xff
                append("0123456789abcdef"[value ushr 4])
                append("0123456789abcdef"[value and 0x0f])
            }
        }
    }

    /** Objects become key-sorted maps at every depth; arrays keep their order. */
    private fun sorted(value: Any?): Any? = when (value) {
        is Map<*, *> -> java.util.TreeMap<String, Any?>().apply {
            value.forEach { (key, item) -> put(key.toString(), sorted(item)) }
        }
        is List<*> -> value.map { sorted(it) }
        else -> value
    }
}
