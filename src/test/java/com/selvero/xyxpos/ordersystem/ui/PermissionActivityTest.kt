/*
 * Drives PermissionActivity through its permission list and the routing that follows a grant. Each
 * opened page is kept, so tearDown can destroy it and flush its frames before the binding and
 * activation caches are reset. Routing finishes in a coroutine that reads storage. For that reason
 * tests call openNextPageAfterPermission and then poll for the next started activity instead of
 * reading it once.
 */
package com.selvero.xyxpos.ordersystem.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.ad.data.Okio
import com.selvero.xyxpos.ad.ui.AdMainActivity
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.testing.composeRoots
import com.selvero.xyxpos.testing.composeTexts
import com.selvero.xyxpos.testing.saveTrustedAdIdentity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Every controller opened, so forgetBinding can take each one through pause, stop and destroy.
     */
    private val pages = mutableListOf<ActivityController<PermissionActivity>>()

    private fun open(intent: Intent? = null): PermissionActivity =
        Robolectric.buildActivity(PermissionActivity::class.java, intent).also { pages += it }.setup().get()

    @Before
    fun externalStorage() {
        // Adds an external storage directory before each page opens.
        ShadowEnvironment.addExternalDir("sdcard")
    }

    @After
    fun forgetBinding() {
        // The provider, the cached snapshot and its initialized flag are reset together, so the
        // next test reads the binding afresh.
        ShopInfoManager.boundShopIdProvider = null
        DeviceBindingStore.boundShopIdSnapshot = null
        DeviceBindingStore.boundShopIdSnapshotInitialized = false
        CorePreferenceCache.clearCachedActivationStatus(app)
        // The pages' compositions end here, and the frames they scheduled run before the reset.
        pages.forEach { it.pause().stop().destroy() }
        // One second of looper time runs the frames the destroyed pages queued, before the next
        // test starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** The route runs in a coroutine on the page's lifecycle scope and reads storage on IO. */
    private fun awaitStartedActivity(activity: PermissionActivity): Intent {
        // Polls in 100 ms looper steps plus a 10 ms sleep, for up to 5 seconds, and returns the
        // first started activity seen.
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(activity).peekNextStartedActivity()?.let { return it }
            Thread.sleep(10)
        }
        // Reached only when nothing was started before the deadline.
        throw AssertionError("no activity started")
    }

    @Test
    fun missingPermissionsAreListedAndGrantingRoutesAnUnboundDeviceToActivation() {
        val activity = open()
        shadowOf(Looper.getMainLooper()).idle()
        // Every required runtime permission is listed as missing; all-files access is granted.
        val required = Okio.getRequiredPermissions()
        // Each required permission shows one Not granted label, so the count equals the list size.
        assertEquals(required.size, composeTexts(activity).count { it == "Not granted" })
        activity.openNextPageAfterPermission()
        shadowOf(Looper.getMainLooper()).idle()
        // While permissions are missing, asking to move on starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)

        // Granting the whole list through the shadow application lets the same call route onward.
        shadowOf(app).grantPermissions(*required.toTypedArray())
        activity.openNextPageAfterPermission()
        // No shop is bound in this test, and the route ends at activation.
        assertEquals(ActivationActivity::class.java.name, awaitStartedActivity(activity).component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anAssignedAdDisplayWithATrustedOfflineIdentityOpensTheAdHome() {
        // Shop 7 is bound, and a trusted identity is stored under the serial this device reports.
        ShopInfoManager.boundShopIdProvider = { 7L }
        val sn = DeviceIdentifierUtils.getDeviceSn(app)
        saveTrustedAdIdentity(app, sn)
        shadowOf(app).grantPermissions(*Okio.getRequiredPermissions().toTypedArray())

        // With everything granted the page routes after its first drawn frame (400 ms later);
        // Robolectric draws no frame, so the test calls the step that frame's listener calls.
        val activity = open()
        activity.openNextPageAfterPermission()
        val next = awaitStartedActivity(activity)
        // Compared after resolving the intent, so an intent without an explicit component still
        // counts.
        assertEquals(AdMainActivity::class.java.name, app.packageManager.resolveActivity(next, 0)?.activityInfo?.name)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reviewModeLetsThePageReturnWhilePermissionsAreMissing() {
        // Opened with the permissions extra set to true and with no permission granted.
        val intent = Intent(app, PermissionActivity::class.java).putExtra("com.selvero.xyxpos.permissions.REVIEW", true)
        val activity = open(intent)
        shadowOf(Looper.getMainLooper()).idle()
        // The Compose semantics root of every composition under the window.
        val roots = composeRoots(activity.window.decorView).map { it.semanticsOwner.rootSemanticsNode }
        // Collects every node that has a click action, walking the tree depth first.
        fun buttons(node: SemanticsNode): List<SemanticsNode> =
            listOfNotNull(node.takeIf { SemanticsActions.OnClick in it.config }) + node.children.flatMap(::buttons)
        // Exactly one clickable node has the text Back.
        val back = roots.flatMap(::buttons).single { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Back" }
        }
        // Back stays enabled even though permissions are missing.
        assertFalse(SemanticsProperties.Disabled in back.config)
        // Invoked through its semantics action, as a tap would do.
        back.config[SemanticsActions.OnClick].action!!.invoke()
        assertTrue(activity.isFinishing)
        // Leaving this way hands RESULT_OK to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
