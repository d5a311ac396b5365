/*
 * Accepts only exactly six ASCII digits whose MD5 hex digest equals the trimmed stored hash in any
 * letter case.
 */
@file:JvmName("ExceptionsKt")

package com.selvero.xyxpos.core.ui.authorization

import java.security.MessageDigest
import java.util.Locale

@OptIn(ExperimentalStdlibApi::class)
public fun String.matchesAuthorizationShortPassword(storedHash: String): Boolean {
    if (length != 6 || !all { it in '0'..'9' }) {
        return false
    }
    // A blank stored hash never matches.
    val normalizedHash = storedHash.trim()
    if (normalizedHash.isEmpty()) {
        return false
    }
    val digest = MessageDigest.getInstance("MD5").digest(toByteArray(Charsets.UTF_8))
    // The stored hash is lowercased to match toHexString's lowercase output.
    return MessageDigest.isEqual(
        digest.toHexString().toByteArray(Charsets.UTF_8),
        normalizedHash.lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8),
    )
}
