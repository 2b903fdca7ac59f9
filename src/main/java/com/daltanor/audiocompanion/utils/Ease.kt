package com.daltanor.audiocompanion.utils

import android.view.animation.Interpolator
import kotlin.math.pow

class Ease : Interpolator{
    override fun getInterpolation(input: Float): Float {
        // Input is ignored, so the result is always 100 to the power 0.2, about 2.51.
        return getPowIn(100f,.2)
    }

    private fun getPowIn(elapsedTimeRate: Float, pow: Double): Float {
        return elapsedTimeRate.toDouble().pow(pow).toFloat()
    }
}
