/*
 * A mutable selectable option with a name, a selected flag, an index and an untyped value.
 */
package com.daltanor.audiocompanion.model

data class SettingsItem(
    var name: String = "",
    var isSelected: Boolean = false,
    var index: Int = 0,
    var value: Any? = null
)
