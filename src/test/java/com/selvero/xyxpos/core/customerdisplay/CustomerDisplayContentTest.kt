/*
 * Covers parts of the customer display without showing anything on a second screen. It tests how
 * the stored content mode is read and cached, how a settlement amount row is built and scaled, how
 * the QRIS poster view measures itself and places its QR image, and how the presentation renders a
 * payment QR. The mode is written straight into the customer_display_settings preferences. The
 * static cachedMode is cleared after each test, because a cached value hides later writes.
 */
package com.selvero.xyxpos.core.customerdisplay

import android.app.Application
import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.View
import android.widget.TextView
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.ui.payment.QrBitmapCacheKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CustomerDisplayContentTest {
    /**
     * A getter, so each use fetches the current test's application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun forgetMode() {
        CustomerDisplaySettingsStore.cachedMode = null
    }

    /**
     * Writes the raw name under content_mode; commit makes it readable by the next read at once.
     */
    private fun storeMode(name: String) =
        context.getSharedPreferences("customer_display_settings", Context.MODE_PRIVATE).edit().putString("content_mode", name).commit()

    @Test
    fun theStoredContentModeIsReadOnceAndAnUnknownOneShowsBoth() {
        storeMode("AD_ONLY")
        assertEquals(CustomerDisplayContentMode.AD_ONLY, CustomerDisplaySettingsStore.readMode(context))
        storeMode("ORDER_ONLY")
        // Still AD_ONLY, because the first read cached the mode and the newer stored value is
        // ignored until the cache is cleared.
        assertEquals(CustomerDisplayContentMode.AD_ONLY, CustomerDisplaySettingsStore.readMode(context))
        CustomerDisplaySettingsStore.cachedMode = null
        storeMode("SPLIT")
        // SPLIT is not one of the mode names, so the read falls back to COMBINED_CONTENT.
        assertEquals(CustomerDisplayContentMode.COMBINED_CONTENT, CustomerDisplaySettingsStore.readMode(context))
    }

    @Test
    fun theTotalRowIsScaledToTheSecondScreenAndShowsDashesWithoutAnAmount() {
        // A 1024x768 screen scales the 1280x720 design by 0.8.
        val content = CustomerDisplaySettlementContent(context, CustomerDisplayViewport(1f, 1024, 768))
        // An empty amount with large styling; the label size is expected to be 24 scaled by 0.8,
        // which is 19.2.
        val row = content.createAmountRow(CustomerDisplayAmountLine("Total", "", emphasized = true), large = true)
        val label = row.getChildAt(0) as TextView
        val amount = row.getChildAt(1) as TextView
        assertEquals("Total", label.text.toString())
        assertEquals("--", amount.text.toString())
        assertEquals(24f * 0.8f, label.textSize, 0.01f)
        assertEquals(CustomerDisplaySettlementContent.PUSH_ORANGE, amount.currentTextColor)
        assertEquals(CustomerDisplaySettlementContent.DARK_TEXT, label.currentTextColor)
    }

    @Test
    fun theQrisPosterKeepsItsShapeAndHoldsASquareQrCodeInsideItself() {
        val poster = CustomerDisplayQrisPosterView(context, 1f)
        // A tall, narrow bound and a wide, large one, both AT_MOST, so the view picks its own size
        // within each.
        for ((width, height) in listOf(400 to 600, 1920 to 1080)) {
            poster.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
            poster.layout(0, 0, poster.measuredWidth, poster.measuredHeight)
            val qr = poster.qrImageView
            // The QR image must be square and lie strictly inside the poster's left, right and
            // bottom edges.
            assertEquals(qr.width, qr.height)
            assertTrue(qr.left > 0 && qr.right < poster.width && qr.bottom < poster.height)
            // Height over width stays 1014/732, about 1.385, within 0.01 for both bounds.
            assertEquals(1014f / 732f, poster.height.toFloat() / poster.width, 0.01f)
        }
        // A large second screen still gets a poster of at most 440x610 dp.
        assertEquals(440, poster.measuredWidth)
    }

    @Test
    fun aPaymentQrTooLongToEncodeGivesNoBitmapInsteadOfFailingTheRender() {
        // The default display is enough here, because the presentation is built but not shown in
        // this test.
        val display = context.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY)
        val presentation = CustomerDisplayPresentation(context, display, AppLanguage.FollowSystem)
        // 8000 digits are more than a QR code can hold, so the render must return null instead of
        // throwing.
        assertNull(presentation.renderQrBitmap(QrBitmapCacheKey("9".repeat(8000), 280)))
        // A short payload at the same 280 size still gives a bitmap, which shows the null above
        // comes from the length.
        assertNotNull(presentation.renderQrBitmap(QrBitmapCacheKey("00020101021126", 280)))
    }
}
