/*
 * A RecyclerView with a swipeFrozen flag: while the flag is true, onInterceptTouchEvent returns
 * false, so the list never takes touch streams from its children. Otherwise the normal
 * RecyclerView interception applies.
 */
package com.daltanor.audiocompanion.ui.switchlist

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class InterceptScrollingRecyclerView : RecyclerView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    var swipeFrozen = false

    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {


        return when {
            swipeFrozen -> false
            else -> super.onInterceptTouchEvent(e)
        }


    }
}
