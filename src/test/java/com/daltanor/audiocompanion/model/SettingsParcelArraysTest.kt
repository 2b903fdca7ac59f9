/*
 * Round-trips settings enum lists through int arrays: Features and TouchFunction go through
 * converters named for ordinals, null turns into null in both directions, and languages travel by
 * their device value, where 0 maps to the language with code "en".
 */
package com.daltanor.audiocompanion.model

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsParcelArraysTest {
    @Test
    fun listsTravelAsIntArraysAndNullStaysNull() {
        val features = listOf(Features.BUY_FILTERS, Features.FAN_SPEED)
        // The decoded list must equal the original, element for element and in the same order.
        assertEquals(features, Features.getByOrdinalArray(Features.toIntArray(features)))
        assertNull(EQSettings.toIntArray(null))
        assertNull(EQSettings.getByOrdinalArray(null))
        assertNull(TouchFunction.toIntArray(TouchFunction.createByInt(null)))
        // The order is kept as given: [2, 1] comes back as [2, 1].
        assertArrayEquals(intArrayOf(2, 1), TouchFunction.toIntArray(TouchFunction.createByInt(intArrayOf(2, 1))))
    }

    @Test
    fun languagesTravelAsDeviceValues() {
        val languages = listOf(LanguageSettings.KOREAN, LanguageSettings.GERMAN)
        assertArrayEquals(intArrayOf(LanguageSettings.KOREAN.value, LanguageSettings.GERMAN.value), LanguageSettings.toIntArray(languages))
        assertEquals(languages, LanguageSettings.getByValueArray(LanguageSettings.toIntArray(languages)))
        // a device that never reports its language still gets the default firmware's
        assertEquals("en", LanguageSettings.getByIntValue(0).languageCode)
    }
}
