/*
 * Draws eight dots evenly spaced on a ring, with the dot at index step fully opaque and the others
 * faint. Each draw while the view is visible advances step and schedules the next draw 120 ms
 * later, so the animation drives itself and pauses whenever a draw happens while hidden.
 */
package com.daltanor.audiocompanion.ui.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A ring of dots in which one bright dot goes round while the view is shown.
 */
class DottedProgressBar(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val dots = 8
    private var step = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // For a 96 px square view the dots have radius 8 and the ring has radius 40, so every dot
        // stays inside the bounds.
        val dotRadius = min(width, height) / 12f
        val ringRadius = min(width, height) / 2f - dotRadius
        for (i in 0 until dots) {
            // Dot i sits at i times 45 degrees, starting at the right and going clockwise, since
            // canvas y grows downward.
            val angle = 2 * Math.PI * i / dots
            paint.alpha = if (i == step) 255 else 80
            canvas.drawCircle(cx + ringRadius * cos(angle).toFloat(), cy + ringRadius * sin(angle).toFloat(), dotRadius, paint)
        }
        // While hidden the step is not advanced and nothing is rescheduled, so the loop stops
        // until some other redraw restarts it.
        if (visibility == VISIBLE) {
            step = (step + 1) % dots
            postInvalidateDelayed(120)
        }
    }
}
