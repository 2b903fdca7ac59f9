/*
 * Gaming mode off or on. Here value equals the ordinal, but the array helpers carry the ordinal,
 * not value.
 */
package com.daltanor.audiocompanion.model

enum class GamingModeSettings(@JvmField val value: Int) {
    OFF(0),
    ON(1);

    companion object {
        @JvmStatic
        fun getByOrdinalArray(ordinals: IntArray?): List<GamingModeSettings>? = byOrdinals<GamingModeSettings>(ordinals)

        @JvmStatic
        fun toIntArray(list: List<GamingModeSettings>?): IntArray? = toOrdinals(list)
    }
}
