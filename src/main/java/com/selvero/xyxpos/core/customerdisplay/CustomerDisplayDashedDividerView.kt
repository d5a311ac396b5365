package com.selvero.xyxpos.core.customerdisplay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.view.View

/**
 * The dashed rule between the item list and the total on the customer display's order card: one
 * horizontal line across the view's middle, its dashes scaled with the 1280x720 design scale.
 */
internal class CustomerDisplayDashedDividerView(context: Context, designScale: Float) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.rgb(228, 228, 228)
        strokeWidth = (2f * designScale).coerceAtLeast(1f)
        pathEffect = DashPathEffect(floatArrayOf(8f * designScale, 6f * designScale), 0f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = height / 2f
        canvas.drawLine(0f, y, width.toFloat(), y, paint)
    }
}
