package com.daltanor.audiocompanion.utils

import com.daltanor.audiocompanion.model.SettingsData

class SortSettings: Comparator<SettingsData> {
    override fun compare(p0: SettingsData, p1: SettingsData): Int {
        // Sorts ascending by id. Equal ids compare as 0, so a stable sort keeps their input order.
        return p0.id.compareTo(p1.id)
    }
}
