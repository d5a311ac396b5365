/*
 * Runs the customer display on a secondary screen as an Android Presentation whose context carries
 * the chosen language, so every view built here uses that locale. One FrameLayout root holds
 * either an ad banner, reused across ad renders, or a page rebuilt on each render from the
 * push-style, completion, result or split settlement builders. QR encoding for the split page runs
 * in renderScope. Both render and onStop cancel that scope's children and release the banner and
 * page builder, so nothing from an old page keeps drawing.
 */
package com.selvero.xyxpos.core.customerdisplay

import android.app.Presentation
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.media.CoreSelfBanner
import com.selvero.xyxpos.core.ui.payment.QrBitmapCache
import com.selvero.xyxpos.core.ui.payment.QrBitmapCacheKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * The customer display's page on the secondary [display], in [displayLanguage]. [render] replaces
 * the page with the payload's: ads (IDLE, AD), the order, the settlement and payment screens, the
 * member screens and the result. Each render bumps [renderVersion], so QR codes requested for an
 * older page are dropped ([requestQrBitmap]).
 */
internal class CustomerDisplayPresentation(
    outerContext: Context,
    display: Display,
    val displayLanguage: AppLanguage,
) : Presentation(localized(outerContext, displayLanguage), display) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and only its children are
     * ever cancelled here, so the same scope serves every later render. Main.immediate starts a
     * launch made on the main thread at once instead of posting it.
     */
    val renderScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Written only by render and read by QR jobs through the value captured at launch; Volatile
     * makes the latest write visible on any thread.
     */
    @Volatile
    var renderVersion = 0L
        private set

    private val root by lazy { FrameLayout(context).apply { setBackgroundColor(Color.BLACK) } }
    private var banner: CoreSelfBanner? = null

    /** The idle ad banner while it shows; its owner pauses and resumes it. */
    internal val currentAdBanner: CoreSelfBanner?
        get() = banner
    /**
     * The builder of the current non-ad page, kept so the next render or onStop can clear it.
     */
    private var pushStyleContent: CustomerDisplayPushStyleContent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Cancels pending QR jobs and frees the banner and page builder before the presentation stops;
     * the scope itself stays open.
     */
    override fun onStop() {
        renderScope.coroutineContext.cancelChildren()
        banner?.release()
        banner = null
        pushStyleContent?.clear()
        super.onStop()
    }

    fun render(payload: CustomerDisplayPayload) {
        // Bumped first, so every job that captured an older value is already outdated when the
        // children are cancelled next.
        renderVersion++
        renderScope.coroutineContext.cancelChildren()
        pushStyleContent?.clear()
        val viewport = viewport()
        // IDLE and AD return early through showAds and skip the banner release below, so
        // consecutive ad renders keep one banner and only swap its playlist.
        when (payload.mode) {
            CustomerDisplayMode.IDLE, CustomerDisplayMode.AD -> {
                showAds(payload)
                return
            }
            else -> Unit
        }
        banner?.release()
        banner = null
        // A fresh builder for each render, with an empty callback; it is stored so the next render
        // clears it.
        val content = CustomerDisplayPushStyleContent(context, viewport) {}.also { pushStyleContent = it }
        // Modes other than ORDER and RESULT get the split page: the settlement panel on one side
        // and the QR or member panel on the other.
        val page: View = when (payload.mode) {
            CustomerDisplayMode.ORDER -> content.createOrderContent(payload)
            // RESULT with any completed payment line gets the completion page, e.g. cash plus card
            // rows. An empty list gets the plain result page.
            CustomerDisplayMode.RESULT ->
                if (payload.completedPaymentLines.isNotEmpty()) {
                    CustomerDisplayOrderCompletionContent(context, viewport).create(payload)
                } else {
                    CustomerDisplayOrderResultContent(context, viewport).create(payload)
                }
            else -> content.createSplitBusinessContent(
                settlementPanel(payload, viewport),
                sidePanel(payload, viewport),
                0,
            )
        }
        // Replaces the ads' black background, and removing all views also detaches a banner view
        // left over from an ad page.
        root.setBackgroundColor(Color.rgb(245, 245, 245))
        root.removeAllViews()
        root.addView(page, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /** The QR bitmap for [key], from the shared cache or encoded once and cached; null if it can't be encoded. */
    fun renderQrBitmap(key: QrBitmapCacheKey): Bitmap? {
        QrBitmapCache.cache.get(key)?.let { return it }
        return try {
            // MARGIN 0 asks ZXing for no quiet zone, so the code fills the whole size-by-size
            // bitmap. Encode failures, such as content too long for a QR code, land in the catch
            // below.
            val matrix = MultiFormatWriter().encode(
                key.content,
                BarcodeFormat.QR_CODE,
                key.size,
                key.size,
                mapOf(EncodeHintType.MARGIN to 0),
            )
            // RGB_565 has no alpha and uses two bytes per pixel. A 560-pixel code takes 560 x 560
            // x 2 = 627,200 bytes and needs 313,600 setPixel calls.
            Bitmap.createBitmap(key.size, key.size, Bitmap.Config.RGB_565).apply {
                for (x in 0 until key.size) {
                    for (y in 0 until key.size) {
                        setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                    }
                }
            }.also { QrBitmapCache.cache.put(key, it) }
        } catch (error: Exception) {
            // Nothing is cached on failure, so the next request for the same key tries to encode
            // again.
            null
        }
    }

    private fun viewport(): CustomerDisplayViewport {
        val metrics = context.resources.displayMetrics
        return CustomerDisplayViewport(context.resources.configuration.fontScale, metrics.widthPixels, metrics.heightPixels)
    }

    private fun showAds(payload: CustomerDisplayPayload) {
        root.setBackgroundColor(Color.BLACK)
        // Blank keys fall back to the uri and blank previews become null, so each banner item
        // still has a key.
        val items = payload.mediaItems.map { media ->
            CoreSelfBanner.BannerItem(
                key = media.key.ifBlank { media.uri },
                url = media.uri,
                previewUrl = media.previewUri.ifBlank { null },
                isVideo = media.isVideo,
                durationSeconds = media.durationSeconds,
            )
        }
        // A banner is created and put in the root only when none exists; a later ad render just
        // hands the new list to the same banner.
        val current = banner ?: CoreSelfBanner(context).also { created ->
            banner = created
            root.removeAllViews()
            root.addView(created, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        current.setData(items)
    }

    private fun settlementPanel(payload: CustomerDisplayPayload, viewport: CustomerDisplayViewport): LinearLayout {
        val settlement = CustomerDisplaySettlementContent(context, viewport)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(settlement.dp(24), settlement.dp(24), settlement.dp(24), settlement.dp(24))
            // The heading falls back to the table name when the title is blank; if both are blank,
            // there is no heading.
            val heading = payload.title.ifBlank { payload.tableName }
            if (heading.isNotBlank()) {
                addView(settlement.textView(heading, 28f, CustomerDisplaySettlementContent.DARK_TEXT, bold = true))
            }
            if (payload.subtitle.isNotBlank()) {
                addView(settlement.textView(payload.subtitle, 20f, CustomerDisplaySettlementContent.MUTED_TEXT))
            }
            // A line named Tea with quantity 2 gets the label "Tea x2" beside its amount. After
            // the item rows come completed payments, the received amount under the pay name, then
            // the remaining amount and the total.
            payload.lines.forEach { line ->
                addView(settlement.createAmountRow(CustomerDisplayAmountLine("${line.name} x${line.quantity}", line.amount), false))
            }
            payload.completedPaymentLines.forEach { line ->
                addView(settlement.createAmountRow(CustomerDisplayAmountLine(line.label, line.amountText), false))
            }
            if (payload.receivedText.isNotBlank()) {
                addView(settlement.createAmountRow(CustomerDisplayAmountLine(payload.payName, payload.receivedText), false))
            }
            if (payload.remainingText.isNotBlank()) {
                addView(settlement.createAmountRow(CustomerDisplayAmountLine("", payload.remainingText, emphasized = true), true))
            }
            if (payload.totalText.isNotBlank()) {
                addView(settlement.createAmountRow(CustomerDisplayAmountLine("", payload.totalText, emphasized = true), true))
            }
        }
    }

    /** The payment QR code when there is one, else the member's details or the message. */
    private fun sidePanel(payload: CustomerDisplayPayload, viewport: CustomerDisplayViewport): LinearLayout {
        val settlement = CustomerDisplaySettlementContent(context, viewport)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
            if (payload.qrContent.isNotBlank()) {
                val poster = CustomerDisplayQrisPosterView(context, viewport.systemFontScale)
                addView(poster, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
                val qrSize = settlement.dp(280)
                // The version is captured before the launch, so the job carries the page it was
                // started for.
                val version = renderVersion
                renderScope.launch {
                    requestQrBitmap(payload.qrContent, qrSize, version, poster.qrImageView)
                }
            } else {
                // Without a QR code, the panel lists the member fields and then the message in
                // this order, dropping blanks.
                listOf(
                    payload.memberName,
                    payload.maskedMemberPhone,
                    payload.memberCardNo,
                    payload.memberBalanceText,
                    payload.memberAmountDueText,
                    payload.memberBirthdayText,
                    payload.memberEmailText,
                    payload.memberAddressText,
                    payload.message,
                ).filter { it.isNotBlank() }.forEach { text ->
                    addView(settlement.textView(text, 22f, CustomerDisplaySettlementContent.DARK_TEXT, gravity = Gravity.CENTER))
                }
            }
            if (payload.payName.isNotBlank() && payload.qrContent.isNotBlank()) {
                addView(settlement.textView(payload.payName, 20f, CustomerDisplaySettlementContent.MUTED_TEXT, gravity = Gravity.CENTER))
            }
        }
    }

    companion object {
        /** The owner's context in the display's language; FollowSystem keeps the owner's. */
        private fun localized(context: Context, language: AppLanguage): Context {
            // A language without a locale returns the owner's context unchanged. Otherwise a copy
            // of the configuration is changed, so the owner's own configuration keeps its locale.
            val locale = language.locale ?: return context
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(locale)
            return context.createConfigurationContext(configuration)
        }

    }
}
