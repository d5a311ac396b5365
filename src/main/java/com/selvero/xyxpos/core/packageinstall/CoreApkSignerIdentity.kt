/*
 * Pairs the current and historical signer string sets with a multiple-signer flag.
 */
package com.selvero.xyxpos.core.packageinstall

data class CoreApkSignerIdentity(
    val currentSigners: Set<String>,
    val signingHistory: Set<String>,
    val hasMultipleSigners: Boolean
)
