/*
 * Renders a QRIS payment poster at a fixed 732:1014 design ratio, capped at 440×610 dp, with four
 * children: a logo image, a "GPN" label, the shop name and the QR image. onMeasure derives the
 * poster size and a scale of width divided by POSTER_WIDTH, then sets text sizes and measures each
 * child to an exact box given in design units. onLayout recomputes the same scale from
 * measuredWidth, so it relies on onMeasure having run first. onDraw paints a white rounded card
 * and two red accent shapes clipped to its corners, then draws a thin grey border over them.
 * Callers supply the QR bitmap through the public qrImageView.
 */
package com.selvero.xyxpos.core.customerdisplay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.selvero.xyxpos.ordersystem.advertisement.R

import kotlin.math.min

internal class CustomerDisplayQrisPosterView(
    context: Context,
    private val systemFontScale: Float
) : FrameLayout(context) {

    /**
     * Shared by the white card fill and the red accents; onDraw sets its style and color before
     * each use.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.rgb(0xE0, 0xE0, 0xE0)
    }
    /**
     * Both paths are reset and rebuilt on every draw rather than allocated per frame.
     */
    private val accentPath = Path()
    private val posterClipPath = Path()

    /**
     * FIT_XY stretches the bitmap to fill the square 644×644 design-unit slot.
     */
    val qrImageView = ImageView(
        context
    ).apply {
        scaleType = ImageView.ScaleType.FIT_XY
        setBackgroundColor(Color.WHITE)
    }

    private val qrisTitleView = AppCompatImageView(
        context
    ).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setImageResource(R.drawable.core_customer_display_qris_logo)
        contentDescription = null
    }

    private val gpnTitleView = posterTextView(
        Color.rgb(0x0B, 0x2E, 0x6F),
        "GPN"
    )

    private val shopNameView = posterTextView(
        Color.rgb(0x12, 0x12, 0x12),
        "QRIS Merchant"
    ).apply {
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }

    init {
        // FrameLayout skips onDraw by default, and the card background and accents are drawn
        // there.
        setWillNotDraw(false)
        clipChildren = true
        addView(qrisTitleView)
        addView(gpnTitleView)
        addView(shopNameView)
        addView(qrImageView)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        val maxWidth = (440f * density).toInt()
        val maxHeight = (610f * density).toInt()
        // coerceAtLeast(1) keeps the size positive when the spec size is 0, so width, height and
        // scale never become zero.
        val availableWidth = min(
            MeasureSpec.getSize(widthMeasureSpec),
            maxWidth
        ).coerceAtLeast(1)
        val availableHeight = min(
            MeasureSpec.getSize(heightMeasureSpec),
            maxHeight
        ).coerceAtLeast(1)
        // Fit the poster into the available space while keeping its design aspect ratio.
        val width = min(
            availableWidth,
            (availableHeight * POSTER_WIDTH / POSTER_HEIGHT)
                .toInt()
                .coerceAtLeast(1)
        )
        // For example, at density 2 with 1000×1400 px offered, the caps give 880×1220 and the
        // height allows 1220×732/1014 ≈ 880, so width is 880 and height is 880×1014/732 ≈ 1219, a
        // scale of about 1.2.
        val height = (width * POSTER_HEIGHT / POSTER_WIDTH)
            .toInt()
            .coerceIn(1, availableHeight)
        setMeasuredDimension(width, height)
        val scale = width / POSTER_WIDTH

        // Text sizes are in pixels: design size × poster scale × system font scale, so larger
        // system fonts can overflow the fixed child boxes.
        gpnTitleView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            28f * scale * systemFontScale
        )
        shopNameView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            38f * scale * systemFontScale
        )

        // Every child gets an EXACTLY spec, so children cannot request their own size. The QR slot
        // is 644 units square, which leaves 44 units on each side of the 732-unit width.
        measureExact(qrisTitleView, 220f * scale, 88f * scale)
        measureExact(gpnTitleView, 140f * scale, 70f * scale)
        measureExact(shopNameView, 528f * scale, 108f * scale)
        measureExact(qrImageView, 644f * scale, 644f * scale)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The scale is recomputed from measuredWidth so it matches the value used in onMeasure.
        val scale = measuredWidth / POSTER_WIDTH
        layoutChild(qrisTitleView, 44f * scale, 24f * scale)
        // Right-aligns the label 42 design units from the poster's right edge, using its measured
        // width.
        layoutChild(
            gpnTitleView,
            measuredWidth - gpnTitleView.measuredWidth - 42f * scale,
            34f * scale
        )
        layoutChild(shopNameView, 160f * scale, 156f * scale)
        layoutChild(qrImageView, 44f * scale, 287f * scale)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val scale = width / POSTER_WIDTH
        val radius = 20f * scale
        val posterRect = RectF(
            0f,
            0f,
            width.toFloat(),
            height.toFloat()
        )
        posterClipPath.apply {
            reset()
            addRoundRect(posterRect, radius, radius, Path.Direction.CW)
        }
        // Saving first lets restoreToCount remove the rounded clip, so only the fill and the
        // accents are clipped.
        val saveCount = canvas.save()
        canvas.clipPath(posterClipPath)

        fillPaint.style = Paint.Style.FILL
        fillPaint.color = Color.WHITE
        canvas.drawRoundRect(posterRect, radius, radius, fillPaint)

        fillPaint.color = Color.rgb(0xFF, 0x27, 0x39)
        accentPath.apply {
            reset()
            // The left accent runs from the left edge at y 139 to x 158, then follows the column
            // at x 44 beside the QR slot down to y 612, and returns to the edge at y 656.
            moveTo(0f, 139f * scale)
            lineTo(158f * scale, 291f * scale)
            lineTo(44f * scale, 291f * scale)
            lineTo(44f * scale, 612f * scale)
            lineTo(0f, 656f * scale)
            close()
        }
        canvas.drawPath(accentPath, fillPaint)

        accentPath.apply {
            reset()
            // The bottom-right accent is anchored to the real width and height instead of design
            // units, so it reaches the corner even after rounding. The clip path trims it to the
            // curve.
            moveTo(477f * scale, height.toFloat())
            lineTo(width.toFloat(), height.toFloat())
            lineTo(width.toFloat(), 724f * scale)
            lineTo(688f * scale, 774f * scale)
            lineTo(688f * scale, 928f * scale)
            lineTo(548f * scale, 928f * scale)
            close()
        }
        canvas.drawPath(accentPath, fillPaint)
        canvas.restoreToCount(saveCount)

        // The border is drawn after the restore, so the rounded clip no longer applies to it. Its
        // stroke width scales with the poster, one design unit wide.
        strokePaint.strokeWidth = 1f * scale
        canvas.drawRoundRect(posterRect, radius, radius, strokePaint)
    }

    /**
     * Creates a centered, single-line, bold label. shopNameView then widens it to two lines with
     * an end ellipsis.
     */
    private fun posterTextView(
        color: Int,
        text: String
    ): TextView = TextView(context).apply {
        this.text = text
        setTextColor(color)
        gravity = Gravity.CENTER
        includeFontPadding = false
        maxLines = 1
        setTypeface(typeface, Typeface.BOLD)
    }

    companion object {
        // Design size of the poster artwork; all offsets are given in this space.
        private const val POSTER_WIDTH = 732f
        private const val POSTER_HEIGHT = 1014f

        /**
         * Truncates the float sizes and keeps each at least 1 px, so very small scales still
         * produce a valid EXACTLY spec.
         */
        private fun measureExact(
            view: View,
            width: Float,
            height: Float
        ) {
            view.measure(
                View.MeasureSpec.makeMeasureSpec(
                    width.toInt().coerceAtLeast(1),
                    View.MeasureSpec.EXACTLY
                ),
                View.MeasureSpec.makeMeasureSpec(
                    height.toInt().coerceAtLeast(1),
                    View.MeasureSpec.EXACTLY
                )
            )
        }

        /**
         * Truncates the offsets to whole pixels and spans the child's measured size, so it must
         * run after that child's measureExact.
         */
        private fun layoutChild(
            view: View,
            left: Float,
            top: Float
        ) {
            val childLeft = left.toInt()
            val childTop = top.toInt()
            view.layout(
                childLeft,
                childTop,
                childLeft + view.measuredWidth,
                childTop + view.measuredHeight
            )
        }
    }
}
