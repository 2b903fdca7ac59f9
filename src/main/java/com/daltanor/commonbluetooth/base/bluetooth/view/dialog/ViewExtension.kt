package com.daltanor.commonbluetooth.base.bluetooth.view.dialog

import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.daltanor.audiocompanion.utils.SingleClickListener

/**
 * This walks up from the receiver and stops at the first CoordinatorLayout or at the
 * android.R.id.content frame. Otherwise it returns the outermost other FrameLayout it passed, or
 * null for a null receiver.
 */
internal fun View?.findSuitableParent(): ViewGroup? {
    var fallback: ViewGroup? = null
    var v = this
    do {
        if (v is CoordinatorLayout) {
            // We've found a CoordinatorLayout, use it
            return v
        } else if (v is FrameLayout) {
            if (v.id == android.R.id.content) {
                // If we've hit the decor content view, then we didn't find a CoL in the
                // hierarchy, so use it.
                return v
            } else {
                // It's not the content view but we'll use it as our fallback
                fallback = v
            }
        }

        if (v != null) {
            // Else, we will loop and crawl up the view hierarchy and try to find a parent
            val parent = v.parent
            v = if (parent is View) parent else null
        }
    } while (v != null)

    // If we reach here then we didn't find a CoL or a suitable content view so we'll fallback
    return fallback

}

fun View.setSingleOnClickListener(onSingleClick: ((View) -> Unit)?) {
    val singleClick = SingleClickListener {
        onSingleClick?.invoke(it)
    }
    // A null callback still installs a listener; it just does nothing on click.
    setOnClickListener(singleClick)
}

internal fun SharedPreferences.Editor.putIntArray(
    key: String,
    value: ArrayList<Int>
): SharedPreferences.Editor {
    // For example, [1, 2, 3] is stored as "1,2,3", and an empty list is stored as "".
    val convertedValue = value.joinToString(separator = ",", transform = { it.toString() })
    return this.putString(key, convertedValue)
}

internal fun SharedPreferences.getIntArray(key: String): IntArray {
    // A missing key or an empty string gives an empty array. Any part that is not an integer makes
    // toInt throw NumberFormatException.
    var tempString = this.getString(key, "") ?: return intArrayOf()
    if (tempString.isNotEmpty()) {
        return tempString.split(',')
            .map { it.toInt() }
            .toIntArray()
    } else {
        return intArrayOf()
    }
}
