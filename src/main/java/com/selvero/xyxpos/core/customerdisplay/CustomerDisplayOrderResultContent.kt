/*
 * Builds the scan-result page as a white column centred both ways. It holds a 96dp placeholder
 * shop logo, then up to four text lines taken from the payload, each added only when not blank.
 * Sizes and text views come from a settlement helper made for the same viewport.
 */
package com.selvero.xyxpos.core.customerdisplay

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * The scan result page of the customer display: the shop logo, the result's title and message and
 * the amount, centred. [shopLogoView] is kept so the push-style content can clear it.
 */
internal class CustomerDisplayOrderResultContent(
    private val context: Context,
    viewport: CustomerDisplayViewport,
) {
    var shopLogoView: AppCompatImageView? = null

    private val settlement = CustomerDisplaySettlementContent(context, viewport)

    fun create(payload: CustomerDisplayPayload): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        addView(
            AppCompatImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageResource(R.drawable.core_customer_display_shop_placeholder)
                shopLogoView = this
            },
            LinearLayout.LayoutParams(settlement.dp(96), settlement.dp(96)),
        )
        // The order is title, message, total, then pay name. For a payload with only a title and a
        // total, two views are added, 16dp apart from what is above them.
        listOf(
            payload.title to 32f,
            payload.message to 22f,
            payload.totalText to 36f,
            payload.payName to 20f,
        ).filter { it.first.isNotBlank() }.forEach { (text, size) ->
            addView(
                settlement.textView(text, size, CustomerDisplaySettlementContent.DARK_TEXT, bold = size >= 32f, gravity = Gravity.CENTER),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = settlement.dp(16)
                },
            )
        }
    }
}
