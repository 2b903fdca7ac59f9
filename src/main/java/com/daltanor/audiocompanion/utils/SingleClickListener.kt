/*
 * Click listener that drops clicks arriving within 1000 ms of the last accepted one and passes
 * accepted views to onSingleClick.
 */
package com.daltanor.audiocompanion.utils

import android.os.SystemClock
import android.view.View

class SingleClickListener(private val onSingleClick: (View) -> Unit ) : View.OnClickListener {
    private var defaultInterval: Int = 1000
    private var lastTimeClicked: Long = 0

    override fun onClick(v: View?) {
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
            return
        }
        // Only accepted clicks reset the timestamp, so rapid repeated taps do not extend the
        // block; a null view still starts the window.
        lastTimeClicked = SystemClock.elapsedRealtime()
        v?.apply { onSingleClick(this) }
    }
}
