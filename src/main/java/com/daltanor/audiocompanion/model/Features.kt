package com.daltanor.audiocompanion.model

/**
 * The dashboard keeps its rows sorted by ordinal, so the declaration order is the row order.
 */
enum class Features {
    FAN_SPEED,
    CHROMA_INTERNAL_2,
    CHROMA_INTERNAL_1,
    CHROMA_SETTINGS,
    LIGHTING_SETTINGS,
    ANC_SETTINGS,
    GAMING_MODE,
    RANGE_BOOSTER,
    QUICK_SETTINGS,
    SMART_LINK,
    FIRMWARE_UPDATE,
    BUY_FILTERS;

    companion object {
        @JvmStatic
        fun getByOrdinalArray(ordinals: IntArray?): List<Features>? = byOrdinals<Features>(ordinals)

        @JvmStatic
        fun toIntArray(list: List<Features>?): IntArray? = toOrdinals(list)
    }
}
