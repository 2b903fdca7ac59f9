package com.daltanor.audiocompanion.ui.splash

import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.commonbluetooth.base.BaseView

/**
 * Where the splash screen goes next; SplashPresenter picks one.
 */
interface SplashView : BaseView {
    fun gotoReconnect(devices: ArrayList<BluetoothDevice>)
    fun gotoDeviceSelection()
    fun showForceUpdate(marketUrl: String, directDownload: String)
    fun stillConnectedGotoDashboard()
}
