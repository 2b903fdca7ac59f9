/*
 * Connects the range booster settings view to the device manager and does the device work on a
 * background coroutine. onResume calls queryRangeBooster, which reads the primary device's
 * supported settings and its current value and passes the matching setting to the view on Main.
 * setRangeBooster writes a new value to the primary device, skipping values that are already set,
 * and then logs an analytics event.
 */
package com.daltanor.audiocompanion.presenters

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.RangeBoosterSettings
import com.daltanor.audiocompanion.ui.dashboard.RangeBoostSettingsView
import com.daltanor.commonbluetooth.base.BasePresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RangeBoosterSettingsPresenter: BasePresenter<RangeBoostSettingsView> {

    constructor(view: RangeBoostSettingsView): super(view) {

    }

    fun setRangeBooster(rangeBoosterSettings :RangeBoosterSettings) {
        GlobalScope.launch(Dispatchers.Default) {
            val device = RazerDeviceManager.getInstance().primary ?: return@launch
            // Choosing the value that is already active causes no device write and no analytics
            // event.
            if (device.rangeBoosterValue.toInt() == rangeBoosterSettings.value) {
                return@launch
            }
            RazerDeviceManager.getInstance().setRangeBooster(device, rangeBoosterSettings)

            try {
                val bundle = Bundle()
                bundle.putString("device_name", device.name)
                // Value 0 is logged as compatibility mode "on" and any other value as "off"; for
                // example, choosing 2 logs "off".
                if (rangeBoosterSettings.value == 0) {
                    bundle.putString("compatibility_mode", "on")
                } else {
                    bundle.putString("compatibility_mode", "off")
                }
                // Analytics errors are swallowed so they cannot undo or interrupt the setting that
                // was already applied.
                view()?.context?.let { FirebaseAnalytics.getInstance(it).logEvent("compatibility_toggle", bundle) }
            } catch (e: Exception) {
            }
        }

    }

    fun queryRangeBooster() {
        GlobalScope.launch(Dispatchers.Default) {

            if(!RazerDeviceManager.getInstance().isConnected) return@launch

            val device = RazerDeviceManager.getInstance().primary

            val settings = device?.supportedRangeBoosterSettings ?: return@launch

            // If the current value matches none of the supported settings, the view is not updated
            // at all.
            val selectedSetting = settings.firstOrNull { it.value == device!!.rangeBoosterValue.toInt() } ?: return@launch

            // View callbacks have to run on the main thread.
            withContext(Dispatchers.Main) {
                view()?.onRangeBoosterReady(device!!.supportedRangeBoosterSettings, selectedSetting)
            }
        }

    }

    override fun onResume() {
        super.onResume()
        queryRangeBooster()
    }

}
