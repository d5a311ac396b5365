/*
 * Covers pieces of the app update flow. These are the master connection's version comparison, the
 * start gate that admits only its pending candidate, and the signer fingerprints read from package
 * info. They also include streaming a stored APK into an installer session and the manual check
 * reaching the update source. Each piece keeps mutable singleton state, so reset returns the
 * connection, gate, progress phase and the manager's live fields to neutral values after every
 * test. The install and check tests use the application context's files directory and its package
 * installer as Robolectric provides them.
 */
package com.selvero.xyxpos.core.update

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.selvero.xyxpos.core.device.CoreMasterConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import java.io.File
import java.security.MessageDigest
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import com.selvero.xyxpos.core.data.order.OrderSyncBridge

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdateCheckTest {

    @After
    fun reset() {
        CoreMasterConnection.update(false, false, "", null, false)
        CoreAppUpdateStartGate.pending = null
        CoreAppUpdateStartGate.authorized = null
        // onlyThePendingCandidateStartsTheUpdate expects REQUIRED before a start is accepted, so a
        // CHECKING phase left behind would break it.
        CoreAppUpdateProgress.phase(CoreAppUpdatePhase.REQUIRED)
        CoreAppUpdateManager.liveAttempt = null
        CoreAppUpdateManager.liveRecord = null
        CoreAppUpdateManager.liveSource = null
    }

    @Test
    fun aNewerMasterVersionAsksForTheAppUpdate() {
        // Parts compare as numbers: 1.2.10 is newer than 1.2.9.
        CoreMasterConnection.update(false, true, "1.2.9", "1.2.10", true)
        // The master's 1.2.10 wins because the third parts compare 10 > 9; as plain text "1.2.10"
        // would sort before "1.2.9".
        assertTrue(CoreMasterConnection.state.value.blocked)
        assertTrue(CoreMasterConnection.state.value.requiresAppUpdate)
        // An older master blocks the connection but asks for no update here.
        CoreMasterConnection.update(false, true, "1.2.10", "1.2.9", true)
        // The connection is version-blocked either way; requiresAppUpdate tells the two directions
        // apart.
        assertTrue(CoreMasterConnection.state.value.versionBlocked)
        assertFalse(CoreMasterConnection.state.value.requiresAppUpdate)
        // A version that does not compare asks for none.
        CoreMasterConnection.update(false, true, "1.2.9", "1.3-beta", true)
        assertFalse(CoreMasterConnection.state.value.requiresAppUpdate)
    }

    @Test
    fun onlyThePendingCandidateStartsTheUpdate() {
        // bindingGeneration is 4 here; the copy below changes only that field, to 5.
        val candidate = CoreAppUpdateStartIdentity("1.2.9", "1.2.10", 4L, "master-A")
        CoreAppUpdateStartGate.pending = candidate
        val revision = CoreAppUpdateStartGate.revision.value
        // A candidate that differs in bindingGeneration is refused: authorized stays null and the
        // phase stays REQUIRED.
        CoreAppUpdateStartGate.start(candidate.copy(bindingGeneration = 5L))
        assertNull(CoreAppUpdateStartGate.authorized)
        assertEquals(CoreAppUpdatePhase.REQUIRED, CoreAppUpdateProgress.state.value.phase)
        // An equal copy is accepted. It becomes authorized, the phase moves to CHECKING and
        // revision rises by exactly one.
        CoreAppUpdateStartGate.start(candidate.copy())
        assertEquals(candidate, CoreAppUpdateStartGate.authorized)
        assertEquals(CoreAppUpdatePhase.CHECKING, CoreAppUpdateProgress.state.value.phase)
        assertEquals(revision + 1L, CoreAppUpdateStartGate.revision.value)
    }

    /**
     * Builds a Signature from the text's bytes, each written as two hex digits, so distinct texts
     * give distinct certificates.
     */
    private fun cert(text: String) = Signature(text.toByteArray().joinToString("") { "%02x".format(it) })

    /**
     * The expected fingerprint: SHA-256 of the signature bytes as lowercase hex.
     */
    private fun fingerprint(signature: Signature) =
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * The SigningInfo shadow sets current signers and past signing certificates separately, so a
     * test can model a rotated key.
     */
    private fun packageSignedBy(content: Array<Signature>, history: Array<Signature>) = PackageInfo().apply {
        signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
            val shadow = Shadow.extract<ShadowSigningInfo>(it)
            shadow.setSignatures(content)
            shadow.setPastSigningCertificates(history)
        }
    }

    @Test
    fun aSingleSignerIsCheckedByItsHistoryAndSeveralByTheirContentSigners() {
        val old = cert("old-key")
        val current = cert("current-key")
        // One content signer with history [old, current]. currentSigners holds only current,
        // signingHistory holds both, and hasMultipleSigners is false.
        val rotated = packageSignedBy(arrayOf(current), arrayOf(old, current)).signerIdentity()
        assertEquals(setOf(fingerprint(current)), rotated.currentSigners)
        assertEquals(setOf(fingerprint(old), fingerprint(current)), rotated.signingHistory)
        assertFalse(rotated.hasMultipleSigners)

        val second = cert("second-key")
        // Two content signers and an empty history. hasMultipleSigners is true and signingHistory
        // equals the two content signers.
        val multi = packageSignedBy(arrayOf(current, second), emptyArray()).signerIdentity()
        assertTrue(multi.hasMultipleSigners)
        assertEquals(setOf(fingerprint(current), fingerprint(second)), multi.signingHistory)
    }

    @Test
    fun anInstallStreamsTheApkIntoACommittedInstallerSession() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // The APK is written under filesDir/app-update/1.2.10.
        val apk = File(context.filesDir, "app-update/1.2.10/update.apk")
        apk.parentFile!!.mkdirs()
        // 100 000 bytes of a repeating 0 to 255 byte pattern.
        apk.writeBytes(ByteArray(100_000) { it.toByte() })
        // State READY with sessionId -1; a session id only exists once install opens one.
        val record = CoreAppInstallRecord(
            context.packageName, "1.2.10", apk.path, apk.length(), "sha", null, false,
            "attempt-1", -1, CoreAppInstallState.READY, null, "",
        )
        // The record is stored first; read afterwards shows what install wrote back.
        CoreAppUpdateManager.write(context, record)
        // runBlocking waits for the suspending install to finish before the stored record is read.
        runBlocking { CoreAppUpdateManager.install(context, record, null) {} }
        val stored = CoreAppUpdateManager.read(context)!!
        assertEquals(CoreAppInstallState.SUBMITTED, stored.state)
        // single() fails unless exactly one installer session exists, and its id must be the one
        // stored in the record.
        val session = context.packageManager.packageInstaller.allSessions.single()
        assertEquals(session.sessionId, stored.sessionId)
    }

    @Test
    fun aHostWithNoUnfinishedInstallReadsTheUpdateManifest() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val opened = CountDownLatch(1)
        // The source's first function counts the latch down and then throws IOException. Reaching
        // that function is all the test observes.
        CoreAppUpdateManager.sourceProvider = {
            CoreAppUpdateSource({ opened.countDown(); throw IOException("offline") }, "shop-1", null, {})
        }
        // Role state for the check; the finally block clears it.
        OrderSyncBridge.notifyLocalRoleChanged(true, true, null, "1.0", null, true, false)
        try {
            // The settings button's check on the host: no install record to resume, so the manifest is read.
            CoreAppUpdateManager.check(context, true)
            // Bounded at 100 rounds of idling the main looper and waiting up to 50 ms on the
            // latch, about five seconds in all.
            var rounds = 0
            while (opened.count > 0 && rounds++ < 100) {
                shadowOf(Looper.getMainLooper()).idle()
                opened.await(50, TimeUnit.MILLISECONDS)
            }
            // A count of 0 means the check opened the source.
            assertEquals(0L, opened.count)
        } finally {
            // In finally, so the shared role state and provider are reset even when the assertion
            // fails.
            OrderSyncBridge.clearLocalRoleState()
            CoreAppUpdateManager.sourceProvider = null
        }
    }
}
