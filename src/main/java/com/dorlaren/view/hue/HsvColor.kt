/*
 * Keeps one HSV array: reading rgb converts it with HSVToColor, writing rgb overwrites all three
 * parts with colorToHSV, and set replaces the value and, when given, the hue and saturation.
 */
package com.dorlaren.view.hue

import android.graphics.Color

/**
 * A colour held as hue (0..360), saturation and value (0..1).
 */
class HsvColor(hue: Float = 0f, saturation: Float = 0f, value: Float = 0f) {
    private val hsv = floatArrayOf(hue, saturation, value)

    var rgb: Int
        get() = Color.HSVToColor(hsv)
        set(rgb) = Color.colorToHSV(rgb, hsv)

    fun getHue(): Float = hsv[0]

    fun getSaturation(): Float = hsv[1]

    fun getValue(): Float = hsv[2]

    operator fun set(hue: Float = hsv[0], saturation: Float = hsv[1], value: Float) {
        hsv[0] = hue
        hsv[1] = saturation
        hsv[2] = value
    }
}
