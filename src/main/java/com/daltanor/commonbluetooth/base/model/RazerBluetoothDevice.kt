package com.daltanor.commonbluetooth.base.model

/**
 * One entry of the device list shared with the maker's other apps: the device address, its
 * product type and its model id (compared with BluetoothDevice.productType and modelId).
 */
data class RazerBluetoothDevice(val address: String, val type: Byte, val model: Byte)
