/*
 * Comparator that orders SettingsData ascending by id; equal ids compare as 0.
 */
package com.daltanor.audiocompanion.utils

import com.daltanor.audiocompanion.model.SettingsData

class SortSettings: Comparator<SettingsData> {
    override fun compare(o1: SettingsData, o2: SettingsData): Int {
        return o1.id.compareTo(o2.id)
    }
}
