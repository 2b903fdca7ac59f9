package com.daltanor.audiocompanion.ui.dashboard

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.daltanor.audiocompanion.model.GamingModeSettings

class DashboardViewModel : ViewModel() {
    val gamingModeSettings = MutableLiveData<GamingModeSettings>()

    /** When the device was last lost, in milliseconds; 0 while it never was. */
    var lastDisconnectTime: Long = 0

    fun setLastDisconnect(time: Long) {
        lastDisconnectTime = time
    }
}
