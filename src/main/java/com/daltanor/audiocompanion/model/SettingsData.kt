package com.daltanor.audiocompanion.model

import android.text.SpannableString
import com.daltanor.audiocompanion.R

/**
 * Only isSwitchChecked is mutable, and it takes part in equals, so toggling it changes equality.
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
)
