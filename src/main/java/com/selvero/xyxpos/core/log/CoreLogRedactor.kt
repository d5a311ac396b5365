/*
 * Strips secrets and personal identifiers from log text by running an ordered chain of regex
 * replacements, and renders throwables as stack traces whose messages go through the same
 * redaction. A volatile switch turns both off: redact then returns its input unchanged, and
 * throwableSummary returns the plain stack trace. The throwable walk passes one identity set
 * through every suppressed and cause branch, so a throwable seen again prints a marker instead of
 * repeating. It also limits depth, frames and suppressed entries.
 */
package com.selvero.xyxpos.core.log

import java.util.Collections
import java.util.IdentityHashMap

/** Best-effort redaction for diagnostic logs. */
object CoreLogRedactor {
    @Volatile var redactionEnabled: Boolean = true

    private val SENSITIVE_HEADER_REGEX = Regex(
        """(?im)^(\s*(?:authorization|proxy-authorization|cookie|set-cookie|x-api-key|api-key)\s*:\s*).*$"""
    )

    private val AUTHORIZATION_SCHEME_REGEX = Regex(
        """(?i)\b(Bearer|Basic)\s+[A-Za-z0-9._~+/=-]+"""
    )

    private val JWT_REGEX = Regex(
        """\b[A-Za-z0-9_-]{8,}\.[A-Za-z0-9_-]{8,}\.[A-Za-z0-9_-]{8,}\b"""
    )

    /**
     * Group 1 keeps the key and its separator. The value is a quoted string with escapes, or
     * unquoted text up to a line end, comma, semicolon, ampersand, brace or bracket, so
     * password=abc&x=1 becomes password="<redacted>"&x=1.
     */
    private val SENSITIVE_FIELD_REGEX = Regex(
        """(?i)((?:[\"']?)(?:password|passwd|pwd|old[_-]?password|new[_-]?password|confirm[_-]?password|short[_-]?password|login[_-]?password|pay[_-]?password|trade[_-]?password|pin|token|access[_-]?token|refresh[_-]?token|authorization|cookie|session[_-]?id|secret|api[_-]?key|sdk[_-]?key|mobile|phone|phone[_-]?number|telephone|tel|email|id[_-]?card|identity[_-]?card|credential[_-]?no|bank[_-]?card[_-]?no|card[_-]?number|cvv|auth[_-]?code|qr(?:is)?[_-]?(?:code|payload)?|bar[_-]?code|pay[_-]?code|open[_-]?id|payment[_-]?payload|checkout[_-]?url|member[_-]?(?:id|code|text|name)?|vip[_-]?(?:id|code|password)?|customer[_-]?(?:id|name)?|user[_-]?id|employee[_-]?id|staff[_-]?id|device[_-]?(?:id|sn|serial)|serial[_-]?(?:no|number)|sn)(?:[\"']?)\s*[:=]\s*)(?:"(?:\\.|[^"\\])*"|'(?:\\.|[^'\\])*'|[^\r\n,;&}\]]+)"""
    )

    private val URL_QUERY_VALUE_REGEX = Regex("""([?&][^=&#\s]+)=([^&#\s]*)""")
    private val MEMBER_AUTH_OPERATION_REGEX = Regex(
        """(?i)[\"']operation[\"']\s*:\s*[\"'](?:DYNAMIC_CODE|VERIFY_EMAIL|SET_EMAIL)[\"']"""
    )
    private val MEMBER_AUTH_CODE_REGEX = Regex(
        """(?i)([\"']code[\"']\s*:\s*)(?:"(?:\\.|[^"\\])*"|'(?:\\.|[^'\\])*'|[^\r\n,;}\]]+)"""
    )

    private val EMAIL_REGEX = Regex("""(?i)\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\.[A-Z]{2,}\b""")
    private val UUID_REGEX = Regex(
        """(?i)\b[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}\b"""
    )
    /**
     * Matches 10 to 19 digits, with an optional leading plus and single spaces or hyphens between
     * them, not touching letters or digits. So 13800138000 matches, but a 9-digit number does not.
     */
    private val LONG_NUMBER_REGEX = Regex("""(?<![A-Za-z0-9])\+?\d(?:[ -]?\d){9,18}(?![A-Za-z0-9])""")
    private val HIGH_ENTROPY_VALUE_REGEX = Regex("""(?<![A-Za-z0-9])[A-Za-z0-9_-]{32,}(?![A-Za-z0-9])""")

    fun redact(value: String): String {
        if (value.isEmpty() || !redactionEnabled) return value
        var result = value
        // Header and scheme replacements run before the broader patterns, so each keeps its key or
        // scheme word in front of the marker.
        result = SENSITIVE_HEADER_REGEX.replace(result) { match -> match.groupValues[1] + "<redacted>" }
        result = AUTHORIZATION_SCHEME_REGEX.replace(result) { match -> match.groupValues[1] + " <redacted>" }
        result = JWT_REGEX.replace(result, "<redacted>")
        result = SENSITIVE_FIELD_REGEX.replace(result) { match -> match.groupValues[1] + "\"<redacted>\"" }
        // Member auth codes are only masked when the original payload names a member auth operation.
        if (MEMBER_AUTH_OPERATION_REGEX.containsMatchIn(value)) {
            result = MEMBER_AUTH_CODE_REGEX.replace(result) { match -> match.groupValues[1] + "\"<redacted>\"" }
        }
        // Masks every query value after ? or &, whatever its name, so ?page=2 becomes
        // ?page=<redacted>.
        result = URL_QUERY_VALUE_REGEX.replace(result) { match -> match.groupValues[1] + "=<redacted>" }
        result = EMAIL_REGEX.replace(result, "<redacted>")
        result = UUID_REGEX.replace(result, "<redacted-id>")
        result = LONG_NUMBER_REGEX.replace(result, "<redacted-id>")
        // Runs last and catches any remaining run of 32 or more letters, digits, underscores or
        // hyphens.
        result = HIGH_ENTROPY_VALUE_REGEX.replace(result, "<redacted>")
        return result
    }

    fun throwableSummary(throwable: Throwable?): String {
        // A null throwable yields an empty string, even when redaction is off.
        throwable ?: return ""
        if (!redactionEnabled) return throwable.stackTraceToString()
        val builder = StringBuilder()
        val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        appendThrowable(builder, throwable, "", visited, 0)
        return builder.toString()
    }

    private fun appendThrowable(
        builder: StringBuilder,
        current: Throwable,
        prefix: String,
        visited: MutableSet<Throwable>,
        depth: Int,
    ) {
        // Depth counts suppressed and cause hops from the root; at 12 the branch ends with a
        // marker instead of recursing further.
        if (depth >= 12) {
            builder.append(prefix).append("<cause depth truncated>")
            return
        }
        // Membership is by identity, so two equal but distinct throwables are both printed, while
        // the same instance reached twice anywhere in the tree prints a marker.
        if (!visited.add(current)) {
            builder.append(prefix).append("<circular throwable>")
            return
        }
        builder.append(prefix).append(current.javaClass.name)
        // A message that is null, or blank after redaction, is omitted together with its colon.
        current.message?.let(::redact)?.takeIf(String::isNotBlank)?.let { text ->
            builder.append(": ").append(text)
        }
        builder.append('\n')
        current.stackTrace.take(160).forEach { element ->
            builder.append("\tat ").append(element).append('\n')
        }
        if (current.stackTrace.size > 160) {
            builder.append("\t... stack truncated ...\n")
        }
        // Only the first 8 suppressed throwables are printed, and they come before the cause.
        current.suppressed.take(8).forEach { suppressed ->
            appendThrowable(builder, suppressed, "Suppressed: ", visited, depth + 1)
        }
        current.cause?.takeIf { it !== current }?.let { cause ->
            appendThrowable(builder, cause, "Caused by: ", visited, depth + 1)
        }
    }
}
