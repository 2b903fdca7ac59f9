/*
 * Replaces LinearLayoutManager's smooth scroll with a scroller whose speed comes from a settable
 * milliseconds-per-inch value and which centres the target view instead of aligning one of its
 * edges. Each smoothScrollToPosition builds a new scroller that reads millisPerInch, so
 * setSpeedOfSmooth affects scrolls started after it.
 */
package com.dorlaren.helper

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * LinearLayoutManager whose smooth scroll runs at a set speed and stops with the target centred.
 */
open class SmoothLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    /** Milliseconds per inch of scrolling. */
    private var millisPerInch = DEFAULT_MILLIS_PER_INCH

    fun setSpeedOfSmooth(speed: Float): SmoothLayoutManager {
        millisPerInch = speed
        return this
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            // At 160 dpi the default 100 ms per inch gives 0.625 ms per pixel; larger values
            // scroll more slowly.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                millisPerInch / displayMetrics.densityDpi

            // Moves the view's middle onto the box's middle, ignoring snapPreference; e.g. box
            // 0..1000 and view 100..300 give 500 - 200 = 300.
            override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int =
                (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2)
        }
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }

    companion object {
        const val DEFAULT_MILLIS_PER_INCH = 100f
    }
}
