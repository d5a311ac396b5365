/*
 * Turns a package's signing certificates into sets of SHA-256 hex fingerprints, which
 * SecureManifestVerifier compares to decide whether an update APK is signed like the installed
 * app.
 */
@file:JvmName("TuplesKt")

package com.selvero.xyxpos.core.update

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build
import com.selvero.xyxpos.core.packageinstall.CoreApkSignerIdentity
import java.security.MessageDigest

/**
 * Each certificate's encoded bytes become a lower-case hex SHA-256 string, and duplicate
 * certificates collapse into one set entry.
 */
fun Array<Signature>.fingerprints(): Set<String> =
    map { signature ->
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString("", transform = { "%02x".format(it) })
    }.toSet()


@Suppress("DEPRECATION")
fun PackageInfo.signerIdentity(): CoreApkSignerIdentity {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val signingInfo: SigningInfo? = signingInfo
        val multipleSigners = signingInfo != null && signingInfo.hasMultipleSigners()
        val contentSigners = (signingInfo?.apkContentsSigners ?: emptyArray()).fingerprints()
        // With one signer the second set is the signing-certificate history, so an APK signed with
        // a rotated key can still match the installed signer.
        val requiredSigners = if (multipleSigners) {
            contentSigners
        } else {
            (signingInfo?.signingCertificateHistory ?: emptyArray()).fingerprints()
        }
        return CoreApkSignerIdentity(contentSigners, requiredSigners, multipleSigners)
    }
    // Before Android 9 there is no history, so the plain signatures fill both sets, and a null
    // array gives empty sets.
    val signers = (signatures ?: emptyArray()).fingerprints()
    return CoreApkSignerIdentity(signers, signers, signers.size > 1)
}
