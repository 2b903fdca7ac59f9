/*
 * Holds the active and non-active device pair lists as LiveData, filled by the activity's
 * onDevices and kept across configuration changes.
 */
package com.daltanor.audiocompanion.ui.switchlist

import android.util.Pair
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.daltanor.audiocompanion.model.devices.BluetoothDevice

class SwitchViewModel : ViewModel() {

    val nonActiveDevices = MutableLiveData<List<Pair<BluetoothDevice, BluetoothDevice>>>()
    val activeDevices = MutableLiveData<List<Pair<BluetoothDevice, BluetoothDevice>>>()
}
