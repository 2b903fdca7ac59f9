package com.daltanor.audiocompanion.standin

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * Stand-in (tests only): Robolectric's GATT shadow, plus a link to a [StandInMask]. Every
 * characteristic write goes to the mask after the usual write callback; the mask answers through
 * [deliver], as notifications. Without a mask it is Robolectric's own shadow.
 */
@Implements(BluetoothGatt::class)
class ShadowStandInGatt : ShadowBluetoothGatt() {
    @RealObject
    lateinit var gatt: BluetoothGatt

    @Volatile
    var mask: StandInMask? = null

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val written = super.writeCharacteristic(characteristic)
        if (written) mask?.onWrite(characteristic.uuid, characteristic.value.copyOf())
        return written
    }

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        val result = super.writeCharacteristic(characteristic, value, writeType)
        if (result == BluetoothGatt.GATT_SUCCESS) mask?.onWrite(characteristic.uuid, value.copyOf())
        return result
    }

    /** Sends value as a notification of the characteristic. */
    fun deliver(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        if (!isConnected) return
        characteristic.value = value
        gattCallback?.onCharacteristicChanged(gatt, characteristic, value)
    }
}
