/*
 * Checks AruzeSpeechManager. A queued request is spoken by the system TextToSpeech engine in the
 * request's language, and chunks splits long text within a length limit. The engine is the
 * Robolectric shadow, so the test reports its initialisation itself and polls for the spoken text.
 */
package com.selvero.xyxpos.core.speech

import android.app.Application
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.language.AppLanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AruzeSpeechManagerTest {
    @Test
    fun queuedAnnouncementIsSpokenBySystemTtsInItsLanguage() {
        val app: Application = ApplicationProvider.getApplicationContext()
        // Registers an en-US voice so the engine has one to select for AppLanguage.ENGLISH.
        ShadowTextToSpeech.addVoice(Voice("en-us-x-test", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, emptySet()))
        AruzeSpeechManager.init(app)
        var spokenTimes = 0
        // The last lambda reads spokenTimes, which the loop below updates from the engine's spoken
        // list.
        AruzeSpeechManager.playbackQueue.enqueue(
            AruzeSpeechManager.SpeechRequest(
                listOf("Number A12, please come to the counter", "Number A12, please come to the counter"),
                ShopDataScopeToken(1L, 1L),
                SpeechPromptType.PICKUP,
                AppLanguage.ENGLISH,
                { true },
                { spokenTimes < 2 },
            )
        )
        // The engine reports its initialisation as a device's TTS service would.
        var initialised = false
        // Speaking happens on other threads, so the loop polls for up to 10 s instead of asserting
        // at once.
        val deadline = System.currentTimeMillis() + 10_000L
        while (System.currentTimeMillis() < deadline) {
            // Runs the work the manager posted to the main looper, such as creating the engine.
            ShadowLooper.idleMainLooper()
            val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
            // onInit is delivered only once, to the first engine instance that appears.
            if (engine != null && !initialised) {
                shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
                initialised = true
            }
            spokenTimes = engine?.let { shadowOf(it).spokenTextList.size } ?: 0
            if (spokenTimes >= 2) break
            Thread.sleep(20)
        }
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(listOf("Number A12, please come to the counter", "Number A12, please come to the counter"), engine.spokenTextList)
        // The voice chosen for AppLanguage.ENGLISH is the registered en-US one.
        assertEquals(Locale.US, engine.currentVoice.locale)
    }

    @Test
    fun longTextIsSplitAfterPunctuationWithinTheLimit() {
        val pieces = chunks(20, "Table 5 is ready. Please collect your order at the counter")
        // The pieces have 17, 19 and 20 characters. The first ends at the full stop, and the
        // others break at spaces.
        assertEquals(listOf("Table 5 is ready.", "Please collect your", "order at the counter"), pieces)
        assertTrue(pieces.all { it.length <= 20 })
    }
}
