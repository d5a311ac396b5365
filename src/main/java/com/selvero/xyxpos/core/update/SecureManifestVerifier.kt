package com.selvero.xyxpos.core.update

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.selvero.xyxpos.core.packageinstall.CoreApkTrustResult
import java.io.File

/**
 * Checks a downloaded APK before it is handed to the installer.
 */
object SecureManifestVerifier {
    /**
     * Throws unless [archive] is this app's package signed by the installed app's signers: with
     * several signers the sets must be equal, with one the installed signer must be in the new
     * APK's signing history (key rotation).
     */
    @JvmStatic
    fun verifyArchive(archive: File): CoreApkTrustResult {
        val context = CoreAppInstallConfirmationAuthority.application
            ?: throw IllegalStateException("APP_UPDATE_VERIFY_NO_CONTEXT")
        val packageManager = context.packageManager
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val candidate: PackageInfo = packageManager.getPackageArchiveInfo(archive.path, flags)
            ?: throw SecurityException("APP_UPDATE_ARCHIVE_UNREADABLE")
        if (candidate.packageName != context.packageName) {
            throw SecurityException("APP_UPDATE_PACKAGE_MISMATCH package=${candidate.packageName}")
        }
        val installed = packageManager.getPackageInfo(context.packageName, flags)
        val candidateSigners = candidate.signerIdentity()
        val installedSigners = installed.signerIdentity()
        val trusted = if (candidateSigners.hasMultipleSigners || installedSigners.hasMultipleSigners) {
            candidateSigners.currentSigners.isNotEmpty() &&
                candidateSigners.currentSigners == installedSigners.currentSigners
        } else {
            installedSigners.currentSigners.isNotEmpty() &&
                candidateSigners.signingHistory.containsAll(installedSigners.currentSigners)
        }
        if (!trusted) {
            throw SecurityException("APP_UPDATE_SIGNER_MISMATCH")
        }
        @Suppress("DEPRECATION")
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            candidate.longVersionCode
        } else {
            candidate.versionCode.toLong()
        }
        return CoreApkTrustResult(true, candidate.packageName, versionCode)
    }
}
