/*
 * Tells the screen the active device was lost, possibly passing null, and asks it to open
 * reconnection.
 */
package com.daltanor.audiocompanion.ui.connectivity

import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.commonbluetooth.base.BaseView

interface ConnectivityView : BaseView {
    /** The active device was lost. */
    fun onDisconnected(audioDevice: BluetoothDevice?)

    fun gotoReconnect()
}
