package com.selvero.xyxpos.core.update

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * Project code that callers reach as `MultipartBody.Builder(context, 0)` (not OkHttp's): the check
 * of an APK that was downloaded earlier, run again before its install is resumed or confirmed.
 */
object MultipartBody {
    class Builder(val context: Context, val kind: Int) {
        /**
         * Throws unless [file] still is the package [info] describes: its length, its SHA-256 when
         * the manifest gave one, and this app's package signed by the installed app's signers.
         */
        @OptIn(ExperimentalStdlibApi::class)
        fun verifyDeferred(info: CoreAppUpdateInfo, file: File) {
            if (!file.isFile || file.length() != info.length) {
                throw SecurityException("APP_UPDATE_ARCHIVE_CHANGED length=${file.length()} expected=${info.length}")
            }
            if (info.sha256.isNotEmpty()) {
                val digest = MessageDigest.getInstance("SHA-256")
                file.inputStream().use { input ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        digest.update(buffer, 0, count)
                    }
                }
                if (!digest.digest().toHexString().equals(info.sha256, ignoreCase = true)) {
                    throw SecurityException("APP_UPDATE_SHA256_MISMATCH")
                }
            }
            val trust = SecureManifestVerifier.verifyArchive(file)
            if (trust.packageName != info.packageName) {
                throw SecurityException("APP_UPDATE_PACKAGE_MISMATCH package=${trust.packageName}")
            }
        }
    }
}
