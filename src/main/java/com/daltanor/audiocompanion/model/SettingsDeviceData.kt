/*
 * Either a title entry (isTitle with title) or a pair of Bluetooth devices, optionally flagged
 * active.
 */
package com.daltanor.audiocompanion.model

import android.util.Pair
import com.daltanor.audiocompanion.model.devices.BluetoothDevice

data class SettingsDeviceData(
    val devices: Pair<BluetoothDevice, BluetoothDevice>? = null,
    val title: String? = "",
    val isTitle: Boolean = false,
    val isActive: Boolean = false
)
