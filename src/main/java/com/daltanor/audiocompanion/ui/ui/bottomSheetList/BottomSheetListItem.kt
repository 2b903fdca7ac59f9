package com.daltanor.audiocompanion.ui.ui.bottomSheetList

/**
 * One row of a bottom sheet list. resourceIcon 0 or less shows no icon.
 */
data class BottomSheetListItem(val title: String, var isSelected: Boolean, val resourceIcon: Int)
