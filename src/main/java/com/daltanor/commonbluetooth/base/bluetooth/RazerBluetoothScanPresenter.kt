package com.daltanor.commonbluetooth.base.bluetooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.audiocompanion.utils.C
import com.daltanor.commonbluetooth.base.BasePresenter
import com.daltanor.commonbluetooth.base.bluetooth.view.BluetoothScanView

/**
 * Checks what a scan or a reconnection needs (Bluetooth on, the permissions, location on), then
 * scans for the given devices with their scan filters and identifies each result against the
 * supported devices that advertise the same service.
 */
class RazerBluetoothScanPresenter(
    view: BluetoothScanView,
    private val activity: Activity,
    private val devices: ArrayList<BluetoothDevice>
) : BasePresenter<BluetoothScanView>(view) {

    companion object {
        const val REQUEST_ENABLE_BT = 21
        const val SCAN_TIME_MS = 15000L
        /** scanTimeOut's code when the scan time ran out with nothing identified. */
        const val NOTHING_FOUND = 0

        /** Scanning needs the location permission, and on Android 12+ the Bluetooth ones too. */
        @JvmStatic
        fun scanPermissions(): Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            ) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

        private fun connectPermissions(): Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT) else arrayOf()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var scanning = false
    private val timeout = Runnable {
        stopScan()
        view()?.scanTimeOut(NOTHING_FOUND)
    }

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (!scanning) return
            val device = identify(result) ?: return
            stopScan()
            view()?.onDeviceFound(device)
        }

        override fun onScanFailed(errorCode: Int) {
            stopScan()
            view()?.scanTimeOut(errorCode)
        }
    }

    val hasDevicesToScan: Boolean
        get() = devices.isNotEmpty()

    override fun onResume() {
        super.onResume()
        checkRequiredPermission()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            view()?.onBluetoothUserEnabled()
        }
    }

    override fun onDestroy() {
        stopScan()
        super.onDestroy()
    }

    /**
     * Reports the first prerequisite missing, or prerequisitComplete when none is.
     */
    fun checkRequiredPermission() {
        val view = view() ?: return
        when {
            !bluetoothEnabled() -> view.permissionRequired(PermissionType.BLUETOOTH)
            !granted(scanPermissions()) -> view.permissionRequired(PermissionType.GPS_PERMISSION)
            !LocationManagerCompat.isLocationEnabled(
                activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            ) -> view.permissionRequired(PermissionType.LOCATION_ENABLED)
            else -> view.prerequisitComplete()
        }
    }

    /**
     * A known device is connected by its address, without a scan: Bluetooth and the connect
     * permission are enough.
     */
    fun hasAllReconnectPermission(): Boolean = bluetoothEnabled() && granted(connectPermissions())

    fun startScan() {
        val scanner = bluetoothManager().adapter?.bluetoothLeScanner
        if (scanner == null || devices.isEmpty()) {
            view()?.scanTimeOut(NOTHING_FOUND)
            return
        }
        stopScan()
        scanning = true
        mainHandler.postDelayed(timeout, SCAN_TIME_MS)
        val filters = devices.distinctBy { it.scanningService.lowercase() }.map { it.createScanFilter() }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(filters, settings, callback)
    }

    fun stopScan() {
        mainHandler.removeCallbacks(timeout)
        if (!scanning) return
        scanning = false
        try {
            bluetoothManager().adapter?.bluetoothLeScanner?.stopScan(callback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A new instance of the first supported device whose advertisement check accepts the
     * result; the ones that check an edition come first, so a white unit is not taken for the
     * plain one.
     */
    private fun identify(result: ScanResult): BluetoothDevice? {
        val services = devices.map { it.scanningService.lowercase() }
        return C.supportedDevices
            .filter { it.scanningService.lowercase() in services }
            .sortedByDescending { it.editionId > -1 }
            .firstNotNullOfOrNull { prototype ->
                prototype.createInstance().takeIf { runCatching { it.initFromScanResult(result) }.isSuccess }
            }
    }

    private fun bluetoothEnabled(): Boolean = bluetoothManager().adapter?.isEnabled == true

    private fun bluetoothManager() =
        activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    private fun granted(permissions: Array<String>): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }
}
