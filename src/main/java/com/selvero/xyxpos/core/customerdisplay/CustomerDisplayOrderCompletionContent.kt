/*
 * Builds the paid-order page as one white, horizontally centred column. The column holds the
 * placeholder shop logo, then the title, one amount row per completed payment, an emphasized total
 * and the message, and each text part is added only when it is not blank. Padding, sizes, text
 * views and rows all come from a settlement helper built for the same viewport, so the page scales
 * like the settlement panel.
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
 * The completion page of the customer display once the order is paid: the shop logo, the title,
 * one row per payment made and the total. [shopLogoView] is kept so the push-style content can
 * clear it.
 */
internal class CustomerDisplayOrderCompletionContent(
    private val context: Context,
    viewport: CustomerDisplayViewport,
) {
    var shopLogoView: AppCompatImageView? = null

    private val settlement = CustomerDisplaySettlementContent(context, viewport)

    /**
     * Each call builds a new layout and repoints shopLogoView at its logo, so only the latest
     * page's logo is held.
     */
    fun create(payload: CustomerDisplayPayload): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setBackgroundColor(Color.WHITE)
        setPadding(settlement.dp(48), settlement.dp(32), settlement.dp(48), settlement.dp(32))
        addView(
            AppCompatImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageResource(R.drawable.core_customer_display_shop_placeholder)
                shopLogoView = this
            },
            LinearLayout.LayoutParams(settlement.dp(72), settlement.dp(72)),
        )
        if (payload.title.isNotBlank()) {
            addView(settlement.textView(payload.title, 32f, CustomerDisplaySettlementContent.DARK_TEXT, bold = true, gravity = Gravity.CENTER))
        }
        // Payment rows keep payload order and are never emphasized, while the total row below has
        // an empty label and is emphasized.
        payload.completedPaymentLines.forEach { line ->
            addView(settlement.createAmountRow(CustomerDisplayAmountLine(line.label, line.amountText), false))
        }
        if (payload.totalText.isNotBlank()) {
            addView(settlement.createAmountRow(CustomerDisplayAmountLine("", payload.totalText, emphasized = true), true))
        }
        if (payload.message.isNotBlank()) {
            addView(settlement.textView(payload.message, 22f, CustomerDisplaySettlementContent.MUTED_TEXT, gravity = Gravity.CENTER))
        }
    }
}
