/*
 * Microphone off or on, with its device value. Lists cross a Parcel as ordinal arrays, which match
 * value here.
 */
package com.daltanor.audiocompanion.model

enum class MicSettings(@JvmField val value: Int) {
    OFF(0),
    ON(1);

    companion object {
        @JvmStatic
        fun getByOrdinalArray(ordinals: IntArray?): List<MicSettings>? = byOrdinals<MicSettings>(ordinals)

        @JvmStatic
        fun toIntArray(list: List<MicSettings>?): IntArray? = toOrdinals(list)
    }
}
