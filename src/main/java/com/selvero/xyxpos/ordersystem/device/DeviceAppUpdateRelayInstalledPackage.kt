/*
 * Describes an installed package file by version, SHA-256, length and modified time; url builds a
 * path from the hash.
 */
package com.selvero.xyxpos.ordersystem.device

import java.io.File

data class InstalledPackage(
    val basePath: String,
    val file: File,
    val version: String,
    val sha256: String,
    val length: Long,
    val modified: Long
) {
    val url: String
        get() = "https://app-update.invalid/$sha256/base.apk"
}
