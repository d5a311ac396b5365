package com.selvero.xyxpos.core.kds

/**
 * The kitchen steps a KDS station works on. Stored and exchanged by [storageValue]; the declaration
 * order is the order of the formatted list.
 */
enum class KdsWorkResponsibility(val storageValue: String) {
    /** Preparing (garnish) the dish. */
    PREP("PREP"),

    /** Cooking the dish. */
    MAKE("MAKE"),

    /** Passing the finished dishes. */
    PASS("PASS"),
    ;

    companion object {
        fun format(responsibilities: Set<KdsWorkResponsibility>): String {
            // The output follows enum declaration order, not the order of the set.
            val text = KdsWorkResponsibility.entries
                .filter { it in responsibilities }
                .joinToString(",") { it.storageValue }
            // "unconfigured" matches no responsibility, so parse turns it back into the full set.
            return if (text.isBlank()) "unconfigured" else text
        }

        fun parse(value: String?): Set<KdsWorkResponsibility> {
            val text = value ?: ""
            val parsed = KdsWorkResponsibility.entries.filter { responsibility ->
                text.split(',').any { it.trim().equals(responsibility.storageValue, ignoreCase = true) }
            }.toSet()
            // Nothing recognised means every responsibility applies.
            return if (parsed.isEmpty()) KdsWorkResponsibility.entries.toSet() else parsed
        }
    }
}
