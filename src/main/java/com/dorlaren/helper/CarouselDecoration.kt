/*
 * Gives each item half of space on its left and right, so neighbours sit space apart; integer
 * halving makes an odd 5 give 2 + 2 = 4.
 */
package com.dorlaren.helper

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts [space] pixels between neighbouring items.
 */
class CarouselDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = space / 2
        outRect.right = space / 2
    }
}
