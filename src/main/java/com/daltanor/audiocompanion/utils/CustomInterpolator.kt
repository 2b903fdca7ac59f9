/*
 * Builds cubic Bezier interpolators from fixed control points, passed as x1, y1, x2, y2. Because
 * the y values lie outside 0..1, the output can dip below 0 and rise above 1.
 */
package com.daltanor.audiocompanion.utils

import android.view.animation.Interpolator
import androidx.core.view.animation.PathInterpolatorCompat

//Custom Cubic Bezier Interpolator
private val ease = floatArrayOf(0.92f, -2.0f, 0.0f, 2.0f)
/**
 * Same curve but with y1 at -1, so the early dip is shallower.
 */
private val easeGlass = floatArrayOf(0.92f, -1.0f, 0.0f, 2.0f)

fun cubicBezier(): Interpolator = PathInterpolatorCompat.create(
    ease[0],
    ease[1],
    ease[2],
    ease[3]
)

fun cubicBezierGlass(): Interpolator = PathInterpolatorCompat.create(
    easeGlass[0],
    easeGlass[1],
    easeGlass[2],
    easeGlass[3]
)
