package com.daltanor.audiocompanion.ui.dashboard

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical list layout that survives the adapter changing while a layout pass runs (rows are
 * added from several presenters at once): the pass is dropped and the next one lays out again.
 */
class CrashProofLinearLayout(context: Context) : LinearLayoutManager(context) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e("CrashProofLinearLayout", "layout dropped", e)
        }
    }
}
