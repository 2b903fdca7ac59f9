package com.dorlaren.utils

import android.os.SystemClock
import android.view.View
import androidx.fragment.app.Fragment

/**
 * Colour as "#RRGGBB" text; the alpha is dropped.
 */
fun getHexString(color: Int): String = String.format("#%06X", color and 0xFFFFFF)

/**
 * Screen angle in radians (y down) to the hue in degrees of a wheel drawn rotated by 90 degrees.
 */
fun toDegreesRotate90(radians: Float): Float = Math.toDegrees(radians.toDouble()).toFloat() - 90f

/**
 * Hue in degrees to the screen angle in radians; the inverse of toDegreesRotate90.
 */
fun toRadiansRotate90(degrees: Float): Float = Math.toRadians(degrees + 90.0).toFloat()

fun Fragment.findFragmentById(id: Int): Fragment? = childFragmentManager.findFragmentById(id)

fun Fragment.replaceFragment(containerId: Int, fragment: Fragment) {
    childFragmentManager.beginTransaction().replace(containerId, fragment).commit()
}

/**
 * Clicks within one second of the last accepted one are dropped.
 */
fun View.setSingleOnClickListener(onSingleClick: ((View) -> Unit)?) {
    var lastTimeClicked = -1000L
    setOnClickListener {
        if (SystemClock.elapsedRealtime() - lastTimeClicked >= 1000) {
            lastTimeClicked = SystemClock.elapsedRealtime()
            onSingleClick?.invoke(it)
        }
    }
}
