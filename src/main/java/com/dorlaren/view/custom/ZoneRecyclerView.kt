/*
 * A horizontal RecyclerView laid out by ZoneLayoutManager with small spacing between items. It
 * calls onScrollSnap with itself each time scrolling settles to idle.
 */
package com.dorlaren.view.custom

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.dorlaren.R
import com.dorlaren.helper.CarouselDecoration
import com.dorlaren.helper.SmoothLayoutManager
import com.dorlaren.helper.ZoneLayoutManager

class ZoneRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    private var snapPosition = RecyclerView.NO_POSITION
    var onScrollSnap: ((RecyclerView) -> Unit)? = null

    /**
     * Each call replaces the layout manager and adapter but adds one more decoration. Unlike the
     * carousel, it sets no padding observer and leaves padding clipping as it is.
     */
    fun <T : ViewHolder> initialize(newAdapter: Adapter<T>) {
        layoutManager =
            ZoneLayoutManager(context, HORIZONTAL, false).setSpeedOfSmooth(SmoothLayoutManager.DEFAULT_MILLIS_PER_INCH)
        val space = resources.getDimensionPixelSize(R.dimen._4dp)
        addItemDecoration(CarouselDecoration(space))
        adapter = newAdapter
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        when (state) {
            SCROLL_STATE_DRAGGING -> println("Scrolling now")
            // Fires after any drag or fling comes to rest.
            SCROLL_STATE_IDLE -> {
                onScrollSnap?.invoke(this)
            }
        }
    }
}
