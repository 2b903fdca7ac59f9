/*
 * FragmentScanOrConnect asks this activity to start or stop. RazerBluetoothScanPresenter reports a
 * found device, and ResumeConnectionPresenter connects to it. Each state change is posted to
 * ViewModelScanningConnecting, which ViewModelProvider shares across this activity. The pairing
 * field holds the found device until its connection succeeds or fails, and decides whether
 * onConnected treats the device as new. Missing Bluetooth or location requirements go through a
 * single BtPermissionDialogFragment that is retyped while it stays open. The scan starts on its
 * own once the requirements are complete.
 */
package com.daltanor.audiocompanion.ui.scan_connect_pair

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.audiocompanion.presenters.ResumeConnectionPresenter
import com.daltanor.audiocompanion.ui.BluetoothBaseActivity
import com.daltanor.audiocompanion.ui.dashboard.DashboardActivity
import com.daltanor.audiocompanion.ui.device_selection.DeviceSelectionActivity
import com.daltanor.audiocompanion.ui.settings.SettingsActivity
import com.daltanor.commonbluetooth.base.BasePresenter
import com.daltanor.commonbluetooth.base.BaseView
import com.daltanor.commonbluetooth.base.bluetooth.PermissionType
import com.daltanor.commonbluetooth.base.bluetooth.RazerBluetoothScanPresenter
import com.daltanor.commonbluetooth.base.bluetooth.view.dialog.BtPermissionDialogFragment

/**
 * Scans for the device chosen in device selection (extra "data"), connects to the one it
 * identifies, makes it the active device and shows the success state; "Get started" opens the
 * dashboard. Also the base of ReconnectActivity, which connects to the known device instead.
 */
open class ScanPairActivity : BluetoothBaseActivity(),
    FragmentScanOrConnect.ScanConnectFragmentListener,
    ConnectionView {

    /**
     * Not private, and checked with isInitialized in onCreate, so a subclass can assign its own
     * presenter first.
     */
    lateinit var scanPresenter: RazerBluetoothScanPresenter
    private lateinit var connectionPresenter: ResumeConnectionPresenter
    /**
     * Only read from the intent when still null, so a subclass may set it beforehand.
     */
    var audioDevice: List<BluetoothDevice>? = null
    var menusettings: MenuItem? = null
    var btPermissionDialogFragment: BtPermissionDialogFragment? = null
    var ignoreLoseFocus = false
    /**
     * Set by onDeviceFound; cleared when a new scan starts or a connection fails. Null in
     * onConnected means the connection did not come from this scan.
     */
    private var pairing: BluetoothDevice? = null
    /**
     * Never reset here, so prerequisitComplete starts a scan at most once per activity.
     * startScanOrConnect itself can still be called again.
     */
    private var scanStarted = false

    /**
     * ViewModelProvider(this) returns the same instance for this activity and keeps it across
     * configuration changes, so every caller shares one state.
     */
    fun getScanViewModelScanning(): ViewModelScanningConnecting =
        ViewModelProvider(this).get(ViewModelScanningConnecting::class.java)

    override fun getContext(): Context = this

    override fun getPresenters(): List<BasePresenter<out BaseView>> =
        arrayListOf(scanPresenter, connectionPresenter)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set by DeviceSelectionActivity. When absent, the presenter gets an empty list.
        if (audioDevice == null) {
            audioDevice = intent.getParcelableArrayListExtra<BluetoothDevice>("data")
        }
        // ReconnectActivity sets its own scan presenter before this runs.
        if (!this::scanPresenter.isInitialized) {
            // Gets its own ArrayList copy of the devices.
            scanPresenter = RazerBluetoothScanPresenter(this, this, ArrayList(audioDevice ?: emptyList()))
        }
        // Both presenters exist before super.onCreate, because getPresenters() returns them.
        connectionPresenter = ResumeConnectionPresenter(this)
        super.onCreate(savedInstanceState)
        // ReconnectActivity lays out its own screen after this returns.
        if (this !is ReconnectActivity) {
            setContentView(R.layout.activity_reconnect)
            setUpToolbar(findViewById<Toolbar>(R.id.toolbar))
            findViewById<View>(R.id.tvBatteryStatus).visibility = View.GONE
            // On recreation the fragment manager restores the fragment, so one is added only on a
            // first start.
            if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, FragmentScanOrConnect.newInstance(0)).commitNow()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_settings, menu)
        menusettings = menu.findItem(R.id.menu_settings)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_settings) {
            onMenuSelected()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    open fun onMenuSelected() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    override fun startScanOrConnect() {
        // Clears any earlier found device, so a stale one is not treated as new in onConnected.
        pairing = null
        scanStarted = true
        getScanViewModelScanning().scanningConnectingStarted()
        scanPresenter.startScan()
    }

    override fun stopScanOrConnect() {
        cancelScan()
        // Stops both the scan and any connection attempt, so nothing connects after a stop.
        connectionPresenter.cancel()
    }

    fun cancelScan() {
        scanPresenter.stopScan()
    }

    /**
     * A found device that is still connecting takes precedence over the manager's primary.
     */
    override fun getConnectedDevice(): BluetoothDevice? =
        pairing ?: RazerDeviceManager.getInstance().primary

    override fun addNewDevice() {
        val intent = Intent(this, DeviceSelectionActivity::class.java)
        // CLEAR_TOP closes any activities above an existing device selection screen and returns to
        // it; this screen then finishes.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    override fun skipTutorial() {
        val intent = Intent(this, DashboardActivity::class.java)
        // With CLEAR_TOP and SINGLE_TOP, an existing dashboard is brought forward and receives the
        // intent instead of being recreated.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    /** The device's tutorial screen (a class name), or the dashboard when it has none. */
    override fun gotoTutorial() {
        val tutorial = getConnectedDevice()?.tutorial
        if (tutorial.isNullOrEmpty()) {
            skipTutorial()
        } else {
            // A name that does not resolve to a class throws ClassNotFoundException, which is not
            // caught here.
            startActivity(Intent(this, Class.forName(tutorial)))
            finish()
        }
    }

    override fun isMenuIsVisible(isVisible: Boolean) {
        menusettings?.isVisible = isVisible
    }

    override fun prerequisitComplete() {
        btPermissionDialogFragment?.dismiss()
        btPermissionDialogFragment = null
        // Nothing starts when the presenter has no devices to scan for, or when a scan has already
        // been started.
        if (scanPresenter.hasDevicesToScan && !scanStarted) {
            startScanOrConnect()
        }
    }

    override fun permissionRequired(type: PermissionType) {
        // No dialog is shown while the activity is finishing.
        if (isFinishing) return
        val dialog = btPermissionDialogFragment
        // An open dialog is switched to the new requirement instead of stacking a second one.
        if (dialog != null) {
            dialog.setType(type.ordinal)
            return
        }
        // The type travels as its ordinal, which onRequirementDialog compares against.
        btPermissionDialogFragment = BtPermissionDialogFragment.newInstance(permissionType = type.ordinal).apply {
            onPositiveClick = { onRequirementDialog(it) }
            onSettingsClick = { onSettingClick() }
            onCancel = { onCancelPermission() }
        }
        // A failure to show is swallowed, for example when the state has already been saved.
        try {
            btPermissionDialogFragment?.show(supportFragmentManager, BtPermissionDialogFragment::class.java.name)
        } catch (e: Exception) {
        }
    }

    /** The dialog's Enable/OK: asks for what is missing. */
    fun onRequirementDialog(type: Int) {
        when (type) {
            // Opens the system prompt to turn Bluetooth on, with the result returned under the
            // presenter's REQUEST_ENABLE_BT code. Types other than these three do nothing.
            PermissionType.BLUETOOTH.ordinal -> startActivityForResult(
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), RazerBluetoothScanPresenter.REQUEST_ENABLE_BT
            )
            PermissionType.GPS_PERMISSION.ordinal -> locationPermissionRequried()
            PermissionType.LOCATION_ENABLED.ordinal -> locationNotEnabled()
        }
    }

    fun onSettingClick() {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    fun onCancelPermission() {
        // Declining a requirement closes the screen.
        finish()
    }

    override fun locationPermissionGranted() {
        // Runs the presenter's requirement check again.
        scanPresenter.checkRequiredPermission()
    }

    override fun onBluetoothUserEnabled() {
        btPermissionDialogFragment?.dismiss()
        btPermissionDialogFragment = null
        // The field is cleared before the re-check, so a requirement that is still missing gets a
        // new dialog from permissionRequired.
        scanPresenter.checkRequiredPermission()
    }

    override fun scanTimeOut(errorCode: Int) {
        // The error code is ignored; every timeout shows the same state.
        getScanViewModelScanning().scanningConnectionTimeout()
    }

    override fun onDeviceFound(device: BluetoothDevice) {
        pairing = device
        // Only the found device is passed to the connection presenter.
        connectionPresenter.connect(listOf(device), false)
    }

    override fun onConnecting() {
        getScanViewModelScanning().scanningConnectingStarted()
    }

    override fun onFailedToConnect() {
        // Cleared so that a later onConnected does not treat the failed device as new.
        pairing = null
        getScanViewModelScanning().scanningConnectionTimeout()
    }

    /** A new device becomes the active one and the success state shows; a known one opens the dashboard. */
    override fun onConnected() {
        val device = pairing
        if (device != null) {
            // The new device becomes active before the success state shows.
            RazerDeviceManager.getInstance().setActive(device)
            getScanViewModelScanning().showOnBoarding()
        } else {
            // A connection that did not come from this scan opens the dashboard directly.
            skipTutorial()
        }
    }
}
