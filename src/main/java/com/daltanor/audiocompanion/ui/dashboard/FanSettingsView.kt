/*
 * Receives the fan speeds the device offers together with the speed currently set.
 */
package com.daltanor.audiocompanion.ui.dashboard

import com.daltanor.audiocompanion.model.FanSpeedSettings
import com.daltanor.commonbluetooth.base.BaseView

interface FanSettingsView : BaseView {
    fun onFanSettings(availableFanSettings: List<FanSpeedSettings>, currentfanSpeed: FanSpeedSettings)
}
