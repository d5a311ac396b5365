/*
 * Decides whether two outbox payload JSON strings describe the same business fact. Identical
 * strings match at once; otherwise both are parsed and handled one of two ways. Order-sync tasks
 * are compared by command id alone. Business messages are stripped of envelope and type-specific
 * varying fields and then compared structurally by jsonObjectEquals. Normalization only mutates
 * the freshly parsed objects, and any parse or lookup failure yields false.
 */
@file:JvmName("SyncOutboxPayloadIdentityPolicy")

package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.sync.order.OrderSyncCommandId
import org.json.JSONArray
import org.json.JSONObject

internal fun isSameBusinessFact(existingPayloadJson: String, candidatePayloadJson: String): Boolean {
    if (existingPayloadJson == candidatePayloadJson) return true
    // Any parse failure means the payloads are not treated as the same fact.
    return runCatching {
        val existing = JSONObject(existingPayloadJson)
        val candidate = JSONObject(candidatePayloadJson)
        when {
            // For order-sync tasks, each payload's stored commandId must equal the id
            // OrderSyncCommandId.fromJson returns for it, and the two ids must match; every other
            // field is ignored.
            existing.optString("taskType") == "order_sync" && candidate.optString("taskType") == "order_sync" -> {
                val existingCommandId = OrderSyncCommandId.fromJson(existingPayloadJson)
                val candidateCommandId = OrderSyncCommandId.fromJson(candidatePayloadJson)
                existing.optString("commandId") == existingCommandId &&
                    candidate.optString("commandId") == candidateCommandId &&
                    existingCommandId == candidateCommandId
            }
            // A business message qualifies only when both sides carry the protocol and numeric
            // version and createdAtMillis; anything else falls to the else branch and is false.
            existing.optString("protocol") == "xyxpos_business_message" &&
                candidate.optString("protocol") == "xyxpos_business_message" &&
                existing.opt("version") is Number &&
                candidate.opt("version") is Number &&
                existing.opt("createdAtMillis") is Number &&
                candidate.opt("createdAtMillis") is Number -> {
                val type = existing.optString("type")
                // Audit normalization applies only when both messages have the same audit type, so
                // differing types still compare their full bodies.
                if (type in CROSS_SOURCE_STABLE_AUDIT_TYPES && candidate.optString("type") == type) {
                    normalizeCrossSourceAuditIdentity(existing)
                    normalizeCrossSourceAuditIdentity(candidate)
                }
                if (existing.optString("type") in setOf("HANDOVER_CHANGED", "MEMBER_RECHARGE_CHANGED") &&
                    candidate.optString("type") == existing.optString("type")
                ) {
                    // Each body is parsed from its string form into an object so the comparison
                    // ignores key order and whitespace; an unparseable body throws and makes the
                    // result false.
                    existing.put("body", JSONObject(existing.getString("body")))
                    candidate.put("body", JSONObject(candidate.getString("body")))
                    existing.remove("sourceEndpoint")
                    candidate.remove("sourceEndpoint")
                }
                if (existing.optString("type") == "BUSINESS_DATA_RESET" &&
                    candidate.optString("type") == "BUSINESS_DATA_RESET"
                ) {
                    existing.remove("sourceEndpoint")
                    candidate.remove("sourceEndpoint")
                    listOf(existing, candidate).forEach { message ->
                        val body = JSONObject(message.getString("body"))
                        // Dropping issuedAtMillis lets two resets issued at different moments
                        // count as the same fact.
                        body.remove("issuedAtMillis")
                        message.put("body", body)
                    }
                }
                // Envelope fields that vary between deliveries of the same fact are ignored.
                existing.remove("version")
                candidate.remove("version")
                existing.remove("createdAtMillis")
                candidate.remove("createdAtMillis")
                existing.remove("targetSns")
                candidate.remove("targetSns")
                existing.remove("masterDataVersion")
                candidate.remove("masterDataVersion")
                jsonObjectEquals(existing, candidate)
            }
            else -> false
        }
    }.getOrDefault(false)
}

/**
 * Key sets must be identical, so an extra key on either side fails before any value is compared.
 */
private fun jsonObjectEquals(left: JSONObject, right: JSONObject): Boolean {
    val names = left.keys().asSequence().toSet()
    if (names != right.keys().asSequence().toSet()) return false
    return names.all { name -> jsonValueEquals(left.get(name), right.get(name)) }
}

/**
 * Objects recurse and arrays are compared element by element in order, so reordered arrays do not
 * match.
 */
private fun jsonValueEquals(left: Any?, right: Any?): Boolean = when {
    left is JSONObject && right is JSONObject -> jsonObjectEquals(left, right)
    left is JSONArray && right is JSONArray -> left.length() == right.length() &&
        (0 until left.length()).all { index -> jsonValueEquals(left.get(index), right.get(index)) }
    left === JSONObject.NULL && right === JSONObject.NULL -> true
    else -> left == right
}

/**
 * Audit types whose identity must not depend on which device or endpoint reported them.
 */
private val CROSS_SOURCE_STABLE_AUDIT_TYPES = setOf(
    "ORDER_AUDIT_RESULT",
    "ORDER_AUDIT_STATUS_CHANGED",
)

/**
 * Mutates the message in place, dropping source identity plus the auditor name and reason from the
 * body so the same audit from different sources compares equal.
 */
private fun normalizeCrossSourceAuditIdentity(message: JSONObject) {
    message.remove("sourceSn")
    message.remove("sourceEndpoint")
    val body = JSONObject(message.getString("body"))
    body.remove("auditorName")
    body.remove("reason")
    // Body is stored back as an object, so key order in it does not affect the comparison.
    message.put("body", body)
}
