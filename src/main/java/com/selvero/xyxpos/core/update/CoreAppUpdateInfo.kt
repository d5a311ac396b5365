package com.selvero.xyxpos.core.update

/**
 * One APK offered by the update manifest: size, package and file name, then the version, its
 * SHA-256 (lower-case hex, empty when the manifest gives none) and the source it came from.
 */
class CoreAppUpdateInfo(
    val length: Long,
    val packageName: String,
    val fileName: String,
) {
    var versionName: String = ""
    var sha256: String = ""
    var source: CoreAppUpdateSource? = null

    override fun toString(): String =
        "CoreAppUpdateInfo(packageName=$packageName, versionName=$versionName, fileName=$fileName, length=$length)"
}
