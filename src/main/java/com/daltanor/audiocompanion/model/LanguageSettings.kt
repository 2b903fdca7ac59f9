package com.daltanor.audiocompanion.model

import com.daltanor.audiocompanion.R

/**
 * value is the byte the device reports; it, not the ordinal, travels through the Parcel.
 */
enum class LanguageSettings(@JvmField val value: Int, @JvmField val languageCode: String, val resourceName: Int) {
    ENGLISH(0, "en", R.string.language_english),
    GERMAN(1, "de", R.string.language_german),
    SPANISH(2, "es", R.string.language_spanish),
    FRENCH(3, "fr", R.string.language_french),
    JAPANESE(4, "ja", R.string.language_japanese),
    CHINESE(5, "zh", R.string.language_chinese),
    KOREAN(6, "ko", R.string.language_korean);

    companion object {
        /** An unknown value gives ENGLISH, the language of the default firmware. */
        @JvmStatic
        fun getByIntValue(value: Int): LanguageSettings = values().firstOrNull { it.value == value } ?: ENGLISH

        @JvmStatic
        fun getByValueArray(values: IntArray?): List<LanguageSettings>? = values?.map { getByIntValue(it) }

        @JvmStatic
        fun toIntArray(list: List<LanguageSettings>?): IntArray? = list?.map { it.value }?.toIntArray()
    }
}
