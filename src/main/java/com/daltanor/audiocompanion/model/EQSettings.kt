/*
 * EQ presets, each pairing a device value with a label string resource. Their lists cross a Parcel
 * as ordinal arrays through the shared helpers.
 */
package com.daltanor.audiocompanion.model

import com.daltanor.audiocompanion.R

enum class EQSettings(@JvmField val value: Int, val resourceName: Int) {
    DEFAULT(0, R.string.eq_default),
    ENHANCED_BASS(1, R.string.eq_enhanced_bass),
    ENHANCED_CLARITY(2, R.string.eq_enhanced_clarity),
    VOCAL(3, R.string.eq_vocal),
    CUSTOM(4, R.string.eq_custom);

    companion object {
        /**
         * Ordinals follow declaration order, so reordering the entries changes what stored arrays
         * decode to.
         */
        @JvmStatic
        fun getByOrdinalArray(ordinals: IntArray?): List<EQSettings>? = byOrdinals<EQSettings>(ordinals)

        @JvmStatic
        fun toIntArray(list: List<EQSettings>?): IntArray? = toOrdinals(list)
    }
}
