/*
 * Reverses RecyclerView child drawing order: with 3 children, pass 0 draws child 2, so earlier
 * children end up on top.
 */
package com.daltanor.audiocompanion.utils

import androidx.recyclerview.widget.RecyclerView

class BackwardsDrawingOrderCallback : RecyclerView.ChildDrawingOrderCallback {
    override fun onGetChildDrawingOrder(childCount: Int, i: Int): Int {
        return childCount - i - 1
    }
}
