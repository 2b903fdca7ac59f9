/*
 * Timeout choices with device values 0, 15, 30 and 60, each with a label resource.
 */
package com.daltanor.audiocompanion.model

import com.daltanor.audiocompanion.R

enum class TimeoutSettings(@JvmField val value: Int, val resourceName: Int) {
    NEVER(0, R.string.timeout_never),
    MINUTES_15(15, R.string.timeout_15_minutes),
    MINUTES_30(30, R.string.timeout_30_minutes),
    MINUTES_60(60, R.string.timeout_60_minutes);

    companion object {
        /**
         * Lists travel as ordinals, not values, so MINUTES_30 crosses the Parcel as 2, not 30.
         */
        @JvmStatic
        fun getByOrdinalArray(ordinals: IntArray?): List<TimeoutSettings>? = byOrdinals<TimeoutSettings>(ordinals)

        @JvmStatic
        fun toIntArray(list: List<TimeoutSettings>?): IntArray? = toOrdinals(list)
    }
}
