package com.daltanor.audiocompanion.presenters

import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.audiocompanion.ui.scan_connect_pair.ConnectionView
import com.daltanor.commonbluetooth.base.BasePresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Connects to devices off the main thread and reports the outcome to the view, unless the
 * attempt was cancelled meanwhile.
 */
class ResumeConnectionPresenter(view: ConnectionView) : BasePresenter<ConnectionView>(view) {

    @Volatile
    private var cancelled = false
    private var devices: List<BluetoothDevice> = emptyList()

    fun connect(devices: List<BluetoothDevice>, fromDisconnect: Boolean) {
        this.devices = devices
        cancelled = false
        view()?.onConnecting()
        GlobalScope.launch(Dispatchers.IO) {
            val connected = devices.isNotEmpty() && try {
                devices.all { RazerDeviceManager.getInstance().connect(it) }
            } catch (e: InterruptedException) {
                false
            }
            withContext(Dispatchers.Main) {
                if (!cancelled) {
                    if (connected) view()?.onConnected() else view()?.onFailedToConnect()
                }
            }
        }
    }

    /** Interrupts the attempt; its outcome is no longer reported. */
    fun cancel() {
        cancelled = true
        devices.forEach { it.interruptConnection = true }
    }

    /** Lets the devices connect again after a cancel. */
    fun reset() {
        cancelled = false
        devices.forEach { it.interruptConnection = false }
    }
}
