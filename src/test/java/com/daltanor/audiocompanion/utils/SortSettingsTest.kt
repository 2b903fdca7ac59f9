/*
 * Checks that SortSettings orders SettingsData by id and that equal ids keep their input order,
 * since Kotlin's sortedWith is stable: both autopause rows stay "b" then "a", ahead of faq and
 * about.
 */
package com.daltanor.audiocompanion.utils

import com.daltanor.audiocompanion.model.SettingsData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SortSettingsTest {
    @Test
    fun sortsByIdAndKeepsTheOrderOfEqualIds() {
        val rows = listOf(SettingsData(SETTINGS_ABOUT, "about"), SettingsData(SETTINGS_FAQ, "faq"),
            SettingsData(SETTINGS_AUTOPAUSE, "b"), SettingsData(SETTINGS_AUTOPAUSE, "a"))
        assertEquals(listOf("b", "a", "faq", "about"), rows.sortedWith(SortSettings()).map { it.settingsTitle })
    }
}
