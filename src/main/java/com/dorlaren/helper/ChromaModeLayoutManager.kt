/*
 * Tells the attached carousel to refresh after each horizontal scroll step and after each
 * completed layout, so it is also updated when a layout finishes without any scrolling.
 */
package com.dorlaren.helper

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.dorlaren.view.custom.HorizontalCarouselRecyclerView

/**
 * Layout manager of the mode carousel: every scroll and layout rescales the items around the centre.
 */
class ChromaModeLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    SmoothLayoutManager(context, orientation, reverseLayout) {

    private var carousel: HorizontalCarouselRecyclerView? = null

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        // The carousel is captured on attach; attached to any other RecyclerView the reference
        // stays null and both calls below do nothing.
        carousel = view as? HorizontalCarouselRecyclerView
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
        carousel?.onScrollChanged()
        return scrolled
    }

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        carousel?.onScrollChanged()
    }
}
