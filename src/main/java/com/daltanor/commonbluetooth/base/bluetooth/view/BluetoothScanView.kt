package com.daltanor.commonbluetooth.base.bluetooth.view

import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.commonbluetooth.base.BaseView
import com.daltanor.commonbluetooth.base.bluetooth.PermissionType

/**
 * What RazerBluetoothScanPresenter reports: a missing prerequisite, all of them met, the scan's
 * result or its end without one.
 */
interface BluetoothScanView : BaseView {
    fun locationNotEnabled()
    fun permissionRequired(type: PermissionType)
    fun onBluetoothUserEnabled()
    fun prerequisitComplete()
    fun scanTimeOut(errorCode: Int)
    fun onDeviceFound(device: BluetoothDevice)
}
