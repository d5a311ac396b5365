/*
 * Drives the ad home activity under Robolectric with a paused main looper to show that a shop
 * pickup call delivered twice produces two identical utterances in the language set for this
 * device's pickup screen. The test binds shop 7, commits a local AD_DISPLAY device config, opens
 * the core database off the main thread, readies the speech manager with an injected US voice, and
 * then publishes a pickup screen for this device before building the activity. The shadow engine
 * never initialises itself, so the polling loop fires its init callback once. It then keeps idling
 * the looper until two utterances appear or eight seconds pass. Teardown resets every global the
 * test set, so later tests in the same JVM start clean.
 */
package com.selvero.xyxpos.ad.ui

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.pickup.PickupCall
import com.selvero.xyxpos.core.pickup.PickupLocalScreen
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowTextToSpeech
import retrofit2.SyncLocalConfigPrefs
import java.util.Locale

/**
 * Job 12 on the ad home: a pickup call for the shop, arriving twice, is spoken once with the call's
 * repeat count, in the language set for this device's pickup screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AdMainPickupCallSpeechTest {
    /**
     * Kept so teardown can close the activity; it stays null if setup threw before the assignment.
     */
    private var controller: ActivityController<AdMainActivity>? = null

    @After
    fun tearDown() {
        // Closes the activity before clearing globals, and the idle lets destroy work queued on
        // the paused looper finish.
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // These singletons are process-wide and outlive the test class within the JVM, so each
        // value this test set is put back here.
        PickupRuntime.screen.value = null
        AruzeSpeechManager.systemTts.session = null
        ShopInfoManager.boundShopIdProvider = null
        forgetOpenedDatabase()
    }

    @Test
    fun aCallIsSpokenOnceWithItsRepeatCountInTheScreensLanguage() {
        val app = RuntimeEnvironment.getApplication()
        val sn = DeviceIdentifierUtils.getDeviceSn(app)
        // Every id that matters uses shop 7: the provider, the pickup screen and the call all name
        // it.
        ShopInfoManager.boundShopIdProvider = { 7L }
        // Committed before the activity starts, so the page finds this device registered as an ad
        // display under its own serial.
        SyncLocalConfigPrefs(app).saveCommitted(
            SyncLocalDeviceConfig(sn, "Ad screen", SyncChannelType.LAN, SyncDeviceType.AD_DISPLAY, 18961, 18962)
        )
        // Drops any database handle left by an earlier test, then opens a fresh one off the main
        // thread.
        forgetOpenedDatabase()
        onBackgroundThread { CoreDatabaseManager.init(app) }
        // The application's start readies speech; the master assigned this screen to pickup calls.
        AruzeSpeechManager.systemTts.session = null
        AruzeSpeechManager.init(app)
        // The shadow engine offers only this voice, so a US locale on the current voice at the end
        // shows that the ENGLISH setting was applied.
        ShadowTextToSpeech.addVoice(Voice("en-us-x-test", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, emptySet()))
        // Publishing the screen before setup means the activity sees pickup enabled with voice on
        // from its first read.
        PickupRuntime.screen.value = PickupLocalScreen(7L, sn, PickupScreenConfig(sn, "Pickup", enabled = true, language = "ENGLISH", voice = true))

        controller = Robolectric.buildActivity(AdMainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // The same call object is sent twice, as a duplicate delivery that must not add a second
        // announcement.
        val call = PickupCall("call-1", 7L, 11L, "A12", System.currentTimeMillis(), 2, 0, null, "", "")
        PickupRuntime.called(call)
        PickupRuntime.called(call)

        // The flag makes the init callback fire only once, for the first engine seen.
        var initialised = false
        var spoken = emptyList<String>()
        val deadline = System.currentTimeMillis() + 8_000L
        // Stops at two utterances or after 8 s of wall time; each pass idles the main looper so
        // posted speech work runs, then sleeps 20 ms for background threads.
        while (System.currentTimeMillis() < deadline && spoken.size < 2) {
            shadowOf(Looper.getMainLooper()).idle()
            val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
            if (engine != null && !initialised) {
                // Robolectric's engine never calls back by itself; reporting SUCCESS lets the
                // manager start speaking.
                shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
                initialised = true
            }
            // The list is copied, so later speech cannot change it while the loop condition reads
            // its size.
            spoken = engine?.let { shadowOf(it).spokenTextList.toList() } ?: emptyList()
            Thread.sleep(20)
        }
        // Give a second announcement of the same call a moment to show up if it were queued.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Exactly two entries are expected; a third would mean the second delivery was also
        // announced.
        assertEquals(List(2) { "Order number A12, please pick up your meal" }, engine.spokenTextList)
        assertEquals(Locale.US, engine.currentVoice.locale)
    }
}
