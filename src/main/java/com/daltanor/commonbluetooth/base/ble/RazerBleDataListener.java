package com.daltanor.commonbluetooth.base.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives what a device sends: every notification of every characteristic the adapter
 * subscribed to, and every characteristic read.
 */
public interface RazerBleDataListener {
    void onCharacteristicRead(BluetoothGatt gatt, byte[] data);

    void onCharacteristicNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data);
}
