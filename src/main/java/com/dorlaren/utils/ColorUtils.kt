package com.dorlaren.utils

import android.graphics.Color
import kotlin.math.roundToInt

// Fully saturated hues in 30 degree steps, wrapping back to red
val HUE_COLORS_INT : IntArray = intArrayOf(
    Color.RED,
    Color.HSVToColor(floatArrayOf(30f, 1f, 1f)),
    Color.HSVToColor(floatArrayOf(60f, 1f, 1f)),
    Color.HSVToColor(floatArrayOf(90f, 1f, 1f)),
    Color.GREEN,
    Color.HSVToColor(floatArrayOf(150f, 1f, 1f)),
    Color.CYAN,
    Color.HSVToColor(floatArrayOf(210f, 1f, 1f)),
    Color.BLUE,
    Color.HSVToColor(floatArrayOf(270f, 1f, 1f)),
    Color.HSVToColor(floatArrayOf(300f, 1f, 1f)),
    Color.HSVToColor(floatArrayOf(330f, 1f, 1f)),
    Color.RED
)
/**
 * One stop per entry of HUE_COLORS_INT, spaced about 1/12 apart (30/360 ≈ 0.083); both arrays hold
 * 13 entries and must stay the same length.
 */
val HUE_COLORS_STOP = floatArrayOf(0f, 0.083f, 0.166f, 0.249f, 0.333f, 0.416f, 0.499f, 0.583f, 0.666f, 0.749f, 0.833f, 0.916f, 0.999f)

const val MAX_ALPHA = 0xFF
const val VERSION = "XXXXX"
const val DISK_CACHE_SUBDIR = "thumbnails"
const val DISK_CACHE_SIZE = 1024*1024*10


/**
 * Interpolates ARGB parts of startColor and endColor given the coefficient
 * @param offset value from 0 to 1
 * @return color value as ARGB int
 */
fun interpolateColorLinear(startColor: Int, endColor: Int, offset: Float): Int {
    // Components are ints from 0 to 255
    val r1 = Color.red(startColor)
    val g1 = Color.green(startColor)
    val b1 = Color.blue(startColor)
    val a1 = Color.alpha(startColor)
    val r2 = Color.red(endColor)
    val g2 = Color.green(endColor)
    val b2 = Color.blue(endColor)
    val a2 = Color.alpha(endColor)

    // Offset 0 gives the start component and 1 the end one; e.g. r1 = 0, r2 = 255, offset 0.5
    // gives 127.5, which rounds to 128.
    val deltaR = offset * (r2 - r1) + r1
    val deltaG = offset * (g2 - g1) + g1
    val deltaB = offset * (b2 - b1) + b1
    val deltaA = offset * (a2 - a1) + a1

    return Color.argb(deltaA.roundToInt(), deltaR.roundToInt(), deltaG.roundToInt(), deltaB.roundToInt())
}

/**
 * Set Alpha (aka transparency) of the color
 * @param alpha value from 0 to 255, 0 - means transparent, 255 means solid
 */
fun setColorAlpha(argb: Int, alpha: Int): Int {
    // The old alpha is cleared first so OR-ing cannot mix old and new bits; e.g. alpha 0x80 gives
    // 0x80RRGGBB.
    return clearColorAlpha(argb) or (alpha shl 24)
}

/**
 * Clear Alpha (aka transparency) of the color's value in int
 */
fun clearColorAlpha(argb: Int): Int {
    // Shifting left by 8 drops the alpha byte, and ushr refills with zeros where shr would
    // sign-extend; e.g. 0xFF112233 becomes 0x00112233.
    return (argb shl 8).ushr(8)
}

/**
 * Transform Numeric to Alphabets
 * 1-26
 */
fun getCharForNumber(i: Int): String? {
    // 1 maps to 'A' (code 65) and 26 to 'Z'; anything outside 1..26 gives null.
    return if (i in 1..26) (i + 64).toChar().toString() else null
}
