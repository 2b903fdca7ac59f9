/*
 * Interpolator that returns input raised to 0.2, giving a fast start and a slow finish; for
 * example, 0.5 maps to about 0.87.
 */
package com.daltanor.audiocompanion.utils

import android.view.animation.Interpolator
import kotlin.math.pow

class Ease : Interpolator{
    override fun getInterpolation(input: Float): Float {
        return getPowIn(input,.2)
    }

    private fun getPowIn(elapsedTimeRate: Float, pow: Double): Float {
        return elapsedTimeRate.toDouble().pow(pow).toFloat()
    }
}
