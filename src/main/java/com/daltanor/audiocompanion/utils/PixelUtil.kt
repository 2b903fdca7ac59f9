/*
 * Converts between pixels and dp using the display density; at density 2.0, 10 dp becomes 20 px.
 */
package com.daltanor.audiocompanion.utils

import android.content.Context

object PixelUtil {
    fun pxToDp(context: Context, px: Float): Float = px / context.resources.displayMetrics.density

    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
