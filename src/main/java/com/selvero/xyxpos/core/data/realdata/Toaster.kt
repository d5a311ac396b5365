/*
 * Hashes a fastjson object as lowercase hex SHA-256 over UTF-8 JSON with sorted keys, so key order
 * never changes the result. Null fields are written, so a null field and an absent one give
 * different fingerprints.
 */
package com.selvero.xyxpos.core.data.realdata

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import java.security.MessageDigest

/** Project code the shrinker had merged into the toast library's Toaster. */
object Toaster {
    @JvmStatic
    fun payloadFingerprint(body: JSONObject): String {
        val json = JSON.toJSONString(body, SerializerFeature.MapSortField, SerializerFeature.WriteMapNullValue)
        val digest = MessageDigest.getInstance("SHA-256").digest(json.toByteArray(Charsets.UTF_8))
        val builder = StringBuilder(digest.size * 2)
        for (b in digest) {
            // High nibble first, so each byte gives two characters and the result is 64 characters
            // long.
            builder.append("0123456789abcdef"[(b.toInt() and 0xff) ushr 4])
            builder.append("0123456789abcdef"[b.toInt() and 0xf])
        }
        return builder.toString()
    }
}
