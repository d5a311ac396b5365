/*
 * Calls applyBackgroundImage on RecompositionRunnerCoroutine directly, passing state holders for
 * the picked image path, the picked preset and the applying flag, plus a dismiss callback. A
 * picked preset is stored without an image path and closes the dialog with a success notice. A
 * missing image file leaves the store unchanged and keeps the dialog open with an error notice.
 * runBlocking lets the apply work finish before the asserts. The teardown clears the shared notice
 * state.
 */
package com.selvero.xyxpos.setting.dialog

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.background.AppBackgroundStore
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeType
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 17, general section: the home background dialog's apply step. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingBackgroundApplyTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun tearDown() {
        CoreProminentNoticeManager.mutableNoticeState.value = null
        // Let Compose run the frame the notice schedules: a dispatch left queued at reset stalls later tests.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun presetIsStoredAndTheDialogCloses() = runBlocking {
        // Starts true, as when apply has been pressed; both outcomes must set it back to false.
        val applying = mutableStateOf(true)
        var dismissed = false
        RecompositionRunnerCoroutine().applyBackgroundImage(
            mutableStateOf<String?>(null), mutableStateOf<AppBackgroundPreset?>(AppBackgroundPreset.Coffee),
            applying, context,
        ) { dismissed = true }

        val selection = AppBackgroundStore.selection.value
        assertEquals(AppBackgroundPreset.Coffee, selection.preset)
        assertNull(selection.imagePath)
        assertTrue(dismissed)
        assertFalse(applying.value)
        assertEquals(CoreProminentNoticeType.SUCCESS, CoreProminentNoticeManager.noticeState.value?.type)
    }

    @Test
    fun missingImageFileKeepsTheDialogOpenWithAnError() = runBlocking {
        // AppBackgroundStore is shared across tests, so the check below compares against this
        // snapshot rather than a fixed value.
        val before = AppBackgroundStore.selection.value
        val applying = mutableStateOf(true)
        var dismissed = false
        RecompositionRunnerCoroutine().applyBackgroundImage(
            mutableStateOf<String?>(File(context.cacheDir, "gone.png").absolutePath),
            mutableStateOf<AppBackgroundPreset?>(null), applying, context,
        ) { dismissed = true }

        assertFalse(dismissed)
        assertFalse(applying.value)
        assertEquals(before, AppBackgroundStore.selection.value)
        val notice = CoreProminentNoticeManager.noticeState.value
        assertEquals(CoreProminentNoticeType.ERROR, notice?.type)
        // The message must be the localized failure string, not just any error.
        assertEquals(context.getString(R.string.setting_background_failed), notice?.message)
    }
}
