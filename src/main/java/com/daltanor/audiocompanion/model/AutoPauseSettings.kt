/*
 * Auto-pause off (0) or on (1). @JvmStatic lets Java code convert lists of it to and from nullable
 * int arrays.
 */
package com.daltanor.audiocompanion.model

enum class AutoPauseSettings(@JvmField val value: Int) {
    OFF(0),
    ON(1);

    companion object {
        @JvmStatic
        fun getByOrdinalArray(ordinals: IntArray?): List<AutoPauseSettings>? = byOrdinals<AutoPauseSettings>(ordinals)

        @JvmStatic
        fun toIntArray(list: List<AutoPauseSettings>?): IntArray? = toOrdinals(list)
    }
}
