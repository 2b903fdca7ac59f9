/*
 * Holds one settings row: a title, an optional styled description and subtitle, a navigation icon
 * that defaults to a right chevron, and switch and forget flags.
 */
package com.daltanor.audiocompanion.model

import android.text.SpannableString
import com.daltanor.audiocompanion.R

/**
 * The secondary constructor passes value into settingsSubTitle and hasToggle into isSwitchEnabled;
 * isSwitchChecked alone is a var, so a row's switch can flip in place.
 */
data class SettingsData(
    val id: Int,
    val settingsTitle: String,
    val settingsDescription: SpannableString? = null,
    val settingsSubTitle: SpannableString? = null,
    val settingsNavImage: Int = R.drawable.ic_chevron_right,
    var isSwitchChecked: Boolean = false,
    val isSwitchEnabled: Boolean = false,
    val showForget: Boolean = false
) {
    /** The shape SettingsFragment builds rows with; hideValue shows the forget card instead of a value. */
    constructor(
        id: Int, title: String, value: SpannableString? = null, description: SpannableString? = null,
        hasToggle: Boolean = false, toggleOn: Boolean = false, hideValue: Boolean = false
    ) : this(id, title, description, value, isSwitchChecked = toggleOn, isSwitchEnabled = hasToggle, showForget = hideValue)
}
