package com.daltanor.audiocompanion.model

/**
 * The function assigned to each touch gesture, as the device reports it; travels through a Parcel
 * as its int array (null stays null).
 */
class TouchFunction(@JvmField val functions: IntArray) {
    companion object {
        @JvmStatic
        fun createByInt(functions: IntArray?): TouchFunction? = functions?.let { TouchFunction(it) }

        @JvmStatic
        fun toIntArray(touchFunction: TouchFunction?): IntArray? = touchFunction?.functions
    }
}
