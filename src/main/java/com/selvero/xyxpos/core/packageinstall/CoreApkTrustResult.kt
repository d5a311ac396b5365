/*
 * Holds a trust verdict; only the flag is required, while package name, version code and reason
 * have defaults.
 */
package com.selvero.xyxpos.core.packageinstall

data class CoreApkTrustResult(
    val trusted: Boolean,
    val packageName: String = "",
    val versionCode: Long = 0L,
    val reason: String = ""
)
