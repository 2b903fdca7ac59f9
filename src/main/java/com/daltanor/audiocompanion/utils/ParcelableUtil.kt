package com.daltanor.audiocompanion.utils

object ParcelableUtil {
    /** The values of [array] in order; null gives an empty list. */
    @JvmStatic
    fun toIntArrayList(array: IntArray?): ArrayList<Int> = array?.toCollection(ArrayList()) ?: ArrayList()
}
