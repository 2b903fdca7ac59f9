/*
 * Receives the available gaming modes with the selected one, and whether gaming mode was turned on
 * or off.
 */
package com.daltanor.audiocompanion.ui.dashboard

import com.daltanor.audiocompanion.model.GamingModeSettings
import com.daltanor.commonbluetooth.base.BaseView

interface GamingModeSettingsView : BaseView {
    fun onGamingModeReady(available: List<GamingModeSettings>, selectedSetting: GamingModeSettings)
    fun onGamingModeChange(enabled: Boolean)
}
