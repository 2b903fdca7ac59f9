package com.daltanor.audiocompanion.standin

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Stand-in (tests only): Robolectric's device shadow, except that connectGatt to the address of an
 * installed [StandInMask] hands the new GATT to that mask, which then connects it.
 */
@Implements(BluetoothDevice::class)
class ShadowStandInBluetoothDevice : ShadowBluetoothDevice() {

    @Implementation
    override fun connectGatt(context: Context, autoConnect: Boolean, callback: BluetoothGattCallback): BluetoothGatt =
        attach(super.connectGatt(context, autoConnect, callback))

    @Implementation
    override fun connectGatt(context: Context, autoConnect: Boolean, callback: BluetoothGattCallback, transport: Int): BluetoothGatt =
        attach(super.connectGatt(context, autoConnect, callback, transport))

    private fun attach(gatt: BluetoothGatt): BluetoothGatt {
        StandInMask.find(gatt.device.address)?.attach(gatt)
        return gatt
    }
}
