/*
 * Implemented by the screen that lists devices. Its presenter hands over pairs of devices split
 * into active and inactive lists, and can ask it to show instructions for forgetting a device.
 */
package com.daltanor.audiocompanion.ui.switchlist

import android.util.Pair
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.commonbluetooth.base.BaseView

interface SwitchView : BaseView {
    fun onDevices(
        activeDevices: List<Pair<BluetoothDevice, BluetoothDevice>>,
        nonActive: List<Pair<BluetoothDevice, BluetoothDevice>>
    )

    fun onShowDialogforgetInstructions()
}
