/*
 * Adds a top offset to every RecyclerView row except the first, so the space appears only between
 * rows.
 */
package com.daltanor.audiocompanion.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves spacePx between one row and the next.
 */
class VerticalItemDecoration(private val spacePx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Position 0, and the NO_POSITION value of -1 that RecyclerView gives a removed view, both
        // get no offset.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = spacePx
        }
    }
}
