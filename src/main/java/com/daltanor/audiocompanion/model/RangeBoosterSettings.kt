/*
 * Range booster off or on. getByOrdinalArray throws on any ordinal outside 0..1, because it
 * indexes enumValues directly.
 */
package com.daltanor.audiocompanion.model

enum class RangeBoosterSettings(@JvmField val value: Int) {
    OFF(0),
    ON(1);

    companion object {
        @JvmStatic
        fun getByOrdinalArray(ordinals: IntArray?): List<RangeBoosterSettings>? = byOrdinals<RangeBoosterSettings>(ordinals)

        @JvmStatic
        fun toIntArray(list: List<RangeBoosterSettings>?): IntArray? = toOrdinals(list)
    }
}
