package com.daltanor.audiocompanion.ui.settings

import android.util.Pair
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.daltanor.audiocompanion.model.LanguageSettings
import com.daltanor.audiocompanion.model.RangeBoosterSettings
import com.daltanor.audiocompanion.model.TimeoutSettings

/**
 * What SettingsFragment shows, filled by SettingsActivity from the active device. The setting
 * pairs hold the current value first and the device's supported list second; a device option
 * that is never set here is not offered.
 */
class SettingsViewModel : ViewModel() {
    val versionLive = MutableLiveData<String>()
    val masterGuideUrl = MutableLiveData<String?>()
    val faqUrl = MutableLiveData<String?>()
    val hasPaired = MutableLiveData<Boolean>()
    val languageSettings = MutableLiveData<Pair<LanguageSettings, List<LanguageSettings>>?>()
    val rangeBoosterSettings = MutableLiveData<Pair<RangeBoosterSettings, List<RangeBoosterSettings>>?>()
    val tutorialScreen = MutableLiveData<String?>()
    val hasFitTest = MutableLiveData<Boolean?>()
    val autoPauseOn = MutableLiveData<Boolean?>()
    val sleepTimeout = MutableLiveData<Pair<TimeoutSettings, List<TimeoutSettings>>>()
    val noActiveDevice = MutableLiveData<Boolean>()
    val deviceId = MutableLiveData<String?>()
}
