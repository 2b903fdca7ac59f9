/*
 * While an animator runs, each frame draws three green circles a third of a cycle apart, each
 * growing from the centre to half the smaller side. startRippleAnimation starts one endless
 * 3-second animator that stores its value in fraction and redraws; stopRippleAnimation cancels and
 * clears it, then redraws with nothing drawn.
 */
package com.daltanor.commonbluetooth.base.bluetooth.custom

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.min

/**
 * Draws three rings that grow out of the centre and fade, behind the views it holds.
 */
class RippleBackground @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF32CD32.toInt() }
    private var fraction = 0f
    private var animator: ValueAnimator? = null

    init {
        // A FrameLayout skips onDraw by default; without this no ring would appear.
        setWillNotDraw(false)
    }

    fun startRippleAnimation() {
        // A second call while running is ignored, so only one animator drives fraction.
        if (animator != null) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 3000L
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                fraction = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun stopRippleAnimation() {
        animator?.cancel()
        animator = null
        fraction = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (animator == null) return
        val maxRadius = min(width, height) / 2f
        for (i in 0 until 3) {
            // With fraction 0.5 the phases are 0.5, 0.833 and 0.167 (wrapped by % 1), giving
            // alphas 40, 13 and 66.
            val f = (fraction + i / 3f) % 1f
            paint.alpha = ((1f - f) * 80).toInt()
            canvas.drawCircle(width / 2f, height / 2f, maxRadius * f, paint)
        }
    }
}
