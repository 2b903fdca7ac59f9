/*
 * Receives the range booster settings the device offers and the one selected.
 */
package com.daltanor.audiocompanion.ui.dashboard

import com.daltanor.audiocompanion.model.RangeBoosterSettings
import com.daltanor.commonbluetooth.base.BaseView

interface RangeBoostSettingsView : BaseView {
    fun onRangeBoosterReady(available: List<RangeBoosterSettings>, selectedSetting: RangeBoosterSettings)
}
