/*
 * ANC off (0) or on (1). @JvmStatic lets Java code convert lists of it to and from nullable int
 * arrays.
 */
package com.daltanor.audiocompanion.model

enum class AncSettings(@JvmField val value: Int) {
    OFF(0),
    ON(1);

    companion object {
        @JvmStatic
        fun getByOrdinalArray(ordinals: IntArray?): List<AncSettings>? = byOrdinals<AncSettings>(ordinals)

        @JvmStatic
        fun toIntArray(list: List<AncSettings>?): IntArray? = toOrdinals(list)
    }
}
