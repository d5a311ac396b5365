/*
 * Builds text views and amount rows for a settlement screen designed at 1280×720 px. Every size is
 * multiplied by designScale, the smaller of the viewport's width and height ratios, and font sizes
 * are also multiplied by the system font scale. createAmountRow pairs a muted label with an
 * amount; emphasized lines make both bold and turn the amount orange. The companion object holds
 * the design constants and the shared palette.
 */
package com.selvero.xyxpos.core.customerdisplay

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.AutoSizeableTextView

import kotlin.math.roundToInt

internal class CustomerDisplaySettlementContent(
    private val context: Context,
    viewport: CustomerDisplayViewport
) {
    var shopLogoView: AppCompatImageView? = null

    /**
     * For a 1920×1080 viewport, the scale is min(1.5, 1.5) = 1.5. For 800×1280, it is min(0.625,
     * 1.78) = 0.625, so content always fits the tighter dimension.
     */
    private val designScale = minOf(
        viewport.widthPixels / DESIGN_WIDTH_PX,
        viewport.heightPixels / DESIGN_HEIGHT_PX
    ).coerceAtLeast(MIN_DESIGN_SCALE)
    private val systemFontScale = viewport.systemFontScale

    fun createAmountRow(
        line: CustomerDisplayAmountLine,
        large: Boolean
    ): LinearLayout {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // Zero width with weight 1 gives the label and the amount equal halves of the row.
        row.addView(
            textView(
                text = line.label,
                size = if (large) 24f else 20f,
                color = if (line.emphasized) DARK_TEXT else MUTED_TEXT,
                bold = line.emphasized,
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            ),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        // A blank amount is shown as "--" so the row never looks empty.
        val amountView = textView(
            text = line.amountText.ifBlank { "--" },
            size = if (large) 32f else 20f,
            color = if (line.emphasized) PUSH_ORANGE else DARK_TEXT,
            bold = line.emphasized,
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        ).apply {
            enableAutoSize(
                minSize = if (large) 18f else 14f,
                maxSize = if (large) 32f else 20f,
                stepSize = 1f
            )
        }
        row.addView(
            amountView,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        return row
    }

    fun TextView.enableAutoSize(
        minSize: Float,
        maxSize: Float,
        stepSize: Float
    ) {
        // With designScale 1.5 and font scale 1, a large amount's range becomes 27 to 48 px with a
        // 2 px step, since 1.5 rounds up to 2. Each value is at least 1 px.
        val min = (minSize * designScale * systemFontScale).roundToInt().coerceAtLeast(1)
        val max = (maxSize * designScale * systemFontScale).roundToInt().coerceAtLeast(1)
        val step = (stepSize * designScale * systemFontScale).roundToInt().coerceAtLeast(1)
        // Below API 27, auto-sizing applies only if the view implements AutoSizeableTextView;
        // otherwise the fixed size set by textView remains.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setAutoSizeTextTypeUniformWithConfiguration(
                min,
                max,
                step,
                TypedValue.COMPLEX_UNIT_PX
            )
        } else if (this is AutoSizeableTextView) {
            (this as AutoSizeableTextView).setAutoSizeTextTypeUniformWithConfiguration(
                min,
                max,
                step,
                TypedValue.COMPLEX_UNIT_PX
            )
        }
    }

    /**
     * Sizes are given in design pixels and converted to real pixels. Labels stay on one line with
     * an end ellipsis, and first-strong direction aligns right-to-left text correctly.
     */
    fun textView(
        text: String,
        size: Float,
        color: Int,
        bold: Boolean = false,
        gravity: Int = Gravity.START or Gravity.CENTER_VERTICAL
    ): TextView = TextView(context).apply {
        this.text = text
        setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            size * designScale * systemFontScale
        )
        setTextColor(color)
        this.gravity = gravity
        includeFontPadding = false
        maxLines = 1
        textDirection = TextView.TEXT_DIRECTION_FIRST_STRONG
        ellipsize = TextUtils.TruncateAt.END
        if (bold) {
            setTypeface(typeface, Typeface.BOLD)
        }
    }

    /**
     * Scales by designScale only, not the font scale, and never returns less than 1, so dp(0)
     * gives 1.
     */
    fun dp(value: Int): Int = (value * designScale).roundToInt().coerceAtLeast(1)

    companion object {
        private const val DESIGN_WIDTH_PX = 1280f
        private const val DESIGN_HEIGHT_PX = 720f
        // Floors the scale so tiny or zero viewports still produce usable sizes.
        private const val MIN_DESIGN_SCALE = 0.1f
        val PUSH_ORANGE = Color.rgb(0xFF, 0x5C, 0x00)

        val PALE_ORANGE = Color.rgb(0xFF, 0xED, 0xD0)

        val SOFT_ORANGE = Color.rgb(0xFC, 0xEA, 0xD5)

        val DARK_TEXT = Color.rgb(0x19, 0x19, 0x1C)

        val MUTED_TEXT = Color.rgb(0x82, 0x84, 0x87)

        val SUBTLE_TEXT = Color.rgb(0x99, 0x99, 0x99)

        val LINE_COLOR = Color.rgb(0xE4, 0xE4, 0xE4)
    }
}
