package com.daltanor.audiocompanion.presenters

import android.content.Intent
import android.preference.PreferenceManager
import android.util.Pair
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.audiocompanion.ui.device_selection.DeviceSelectionActivity
import com.daltanor.audiocompanion.ui.scan_connect_pair.ReconnectActivity
import com.daltanor.audiocompanion.ui.switchlist.SwitchView
import com.daltanor.commonbluetooth.base.BasePresenter

/**
 * Known devices for the device list: each saved primary device, as a pair with itself (the
 * devices in the tree are single devices such as the mask). Every resume hands the active and the other devices to
 * the view, and the forget instructions are shown once, the first time there are known devices.
 */
class SwitchDevicePresenter(view: SwitchView) : BasePresenter<SwitchView>(view) {

    override fun onResume() {
        super.onResume()
        val (active, nonActive) = knownDevices().partition { it.first.isActive }
        view()?.onDevices(active, nonActive)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (nonActive.isNotEmpty() && !prefs.getBoolean(KEY_FORGET_INSTRUCTIONS, false)) {
            prefs.edit().putBoolean(KEY_FORGET_INSTRUCTIONS, true).apply()
            view()?.onShowDialogforgetInstructions()
        }
    }

    /** Drops the connection and opens device selection to add another device. */
    fun disconnectAndLaunchSelection() {
        val manager = RazerDeviceManager.getInstance()
        manager.closeAllConnections()
        manager.prepareForAddingNewDevice()
        start(Intent(context, DeviceSelectionActivity::class.java))
    }

    /** Makes [device] the only active device and opens the reconnect screen to search for it. */
    fun setToActiveAndSearch(device: Pair<BluetoothDevice, BluetoothDevice>) {
        val manager = RazerDeviceManager.getInstance()
        manager.closeAllConnections()
        manager.setAllToInactive()
        val devices = listOf(device.first, device.second).distinct()
        devices.forEach { it.isActive = true }
        manager.saveAudioDevice(devices)
        start(Intent(context, ReconnectActivity::class.java))
    }

    fun forgetDevices(device: Pair<BluetoothDevice, BluetoothDevice>) {
        val devices = listOf(device.first, device.second).distinct()
        if (device.first.isActive) RazerDeviceManager.getInstance().closeAllConnections()
        RazerDeviceManager.getInstance().forgetDevices(devices)
    }

    /** The dashboard closes too: the new task holds only the started screen. */
    private fun start(intent: Intent) {
        context.sendBroadcast(Intent("com.daltanor.audio.killdashaboard"))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)
    }

    companion object {
        private const val KEY_FORGET_INSTRUCTIONS = "forget_instructions_shown"

        fun knownDevices(): List<Pair<BluetoothDevice, BluetoothDevice>> =
            RazerDeviceManager.getInstance().allAudioDevices.filter { it.isPrimary }.map { Pair(it, it) }
    }
}
