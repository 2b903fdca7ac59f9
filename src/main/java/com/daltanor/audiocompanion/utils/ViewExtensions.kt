/*
 * Helpers for a debounced click setter built on SingleClickListener, an int list stored in
 * SharedPreferences as a comma-joined string, and moving an item within a list.
 */
package com.daltanor.audiocompanion.utils

import android.content.SharedPreferences
import android.view.View

fun View.setSingleOnClickListener(onSingleClick: ((View) -> Unit)?) {
    this.setOnClickListener(SingleClickListener {
        onSingleClick?.invoke(it)
    })
}

fun SharedPreferences.Editor.putIntArray(key: String, value: ArrayList<Int>) : SharedPreferences.Editor {
    // For example, [3, 10] is stored as "3,10".
    return this.putString(key, value.joinToString(",") { it.toString() })
}

fun SharedPreferences.getIntArray(key: String) : IntArray {
    var items =  this.getString(key, "");
    var arr: IntArray;
    if(items != null) {
        // A missing key yields an empty array; a piece that is not an integer makes toInt throw
        // NumberFormatException.
        if (items.isNotEmpty()) {
            var list = items.split(',');
            arr = IntArray(list.size);
            for (i in arr.indices) {
                arr[i] = list[i].toInt();
            }
        } else {
            arr = IntArray(0);
        }
    } else {
        arr = IntArray(0);
    }
    return arr;
}

fun <T> MutableList<T>.move(item: T, newIndex: Int) {

    // If the item is absent, nothing changes; newIndex is applied to the list after the removal.
    val oldIndex = indexOf(item).takeIf { it >= 0 } ?: return
    removeAt(oldIndex).also { add(newIndex, item) }
}
