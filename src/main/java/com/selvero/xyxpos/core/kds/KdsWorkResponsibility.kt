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
}
