/*
 * Runs a reconnect screen that tries to reconnect to the device manager's active audio devices. In
 * onCreate it builds the scan presenter and a resume-connection presenter, then shows the
 * scan/connect fragment. If reconnect permissions are already granted it connects at once;
 * otherwise it waits for prerequisitComplete, and isPrereqComplete makes sure only one of those
 * two paths starts the connection. Connection progress and failure callbacks drive the scanning
 * view model's state. Stopping without ignoreLoseFocus forgets the devices and sends the user to
 * device selection.
 */
package com.daltanor.audiocompanion.ui.scan_connect_pair

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.google.android.material.textview.MaterialTextView
import com.daltanor.audiocompanion.AudioApplication
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.presenters.ResumeConnectionPresenter
import com.daltanor.audiocompanion.ui.device_selection.DeviceSelectionActivity
import com.daltanor.audiocompanion.utils.DeviceThemeUtils
import com.daltanor.commonbluetooth.base.BasePresenter
import com.daltanor.commonbluetooth.base.BaseView
import com.daltanor.commonbluetooth.base.bluetooth.PermissionType
import com.daltanor.commonbluetooth.base.bluetooth.RazerBluetoothScanPresenter
import com.daltanor.commonbluetooth.base.bluetooth.view.dialog.BtPermissionDialogFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReconnectActivity : ScanPairActivity(),
    FragmentScanOrConnect.ScanConnectFragmentListener,
    ConnectionView {
    /**
     * Set in onCreate when the launching intent has a "fromDisconnect" extra, whatever its value,
     * and passed unchanged to the presenter's connect call.
     */
    var fromDisconnect = false
    /**
     * Set true when onCreate finds the permissions already granted, so a later prerequisitComplete
     * does not start a second connection.
     */
    var isPrereqComplete = false
    private lateinit var resumeConnectionPresenter: ResumeConnectionPresenter

    override fun onConnecting() {
        getScanViewModelScanning().scanningConnectingStarted()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun getContext(): Context {
        return this
    }

    override fun onFailedToConnect() {
        getScanViewModelScanning().scanningConnectionTimeout()
    }

    /**
     * Shows or hides emptyView and the settings menu item together; if menusettings is not set
     * yet, only the view changes.
     */
    override fun isMenuIsVisible(visible: Boolean) {
        findViewById<View>(R.id.emptyView).visibility = if (visible) View.VISIBLE else View.GONE
        menusettings?.isVisible = visible
    }

    override fun addNewDevice() {
        // Any exception from forgetting devices is ignored, so navigation to device selection
        // still happens.
        try {
            RazerDeviceManager.getInstance().forgetDevices()
        } catch (e: Exception) {
        }
        val intent = Intent(this, DeviceSelectionActivity::class.java)
        // Clear-task plus new-task starts DeviceSelectionActivity in a fresh task, dropping this
        // screen's back stack, and finish() closes this activity as well.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        startActivity(intent)
        finish()
        this.overridePendingTransition(android.R.anim.slide_in_left,
            android.R.anim.slide_out_right)
    }

    override fun onBluetoothUserEnabled() {
        try {
            btPermissionDialogFragment?.dismiss()
            // The permission check runs on the main dispatcher 500 ms after the dialog dismiss
            // request.
            GlobalScope.launch(Dispatchers.Main) {
                delay(500L)
                this@ReconnectActivity.scanPresenter.checkRequiredPermission()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun startScanOrConnect() {
        getScanViewModelScanning().scanningConnectingStarted()
        this.resumeConnectionPresenter.connect(RazerDeviceManager.getInstance().activeAudioDevices,
            fromDisconnect)
    }

    override fun stopScanOrConnect() {
        cancelScan()
        // Without ignoreLoseFocus, stopping means giving up: devices are forgotten, device
        // selection opens and the notification is disabled. With it set, the flag is cleared after
        // 1000 ms, so a stop inside that second is ignored and the next stop after it goes
        // through.
        if (!ignoreLoseFocus) {
            RazerDeviceManager.getInstance().forgetDevices()
            addNewDevice()
            AudioApplication.disableNotif(this)
        } else {
            GlobalScope.launch(Dispatchers.IO) {
                delay(1000L)
                ignoreLoseFocus = false
            }
        }
    }

    override fun onMenuSelected() {
        super.onMenuSelected()

    }

    override fun getPresenters(): List<BasePresenter<out BaseView>> =
        arrayListOf<BasePresenter<out BaseView>>(this.resumeConnectionPresenter, this.scanPresenter)

    override fun getTheme(): Resources.Theme {
        val theme = super.getTheme()
        try {
            // Themes by the first active device's device_id; with an empty list first() throws,
            // the exception is caught, and the base theme is returned unchanged.
            DeviceThemeUtils.applyTheme(theme,RazerDeviceManager.getInstance().activeAudioDevices.first().device_id)
        }catch (ex:Exception){

        }
        return theme
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // getPresenters reads the lateinit presenter field, so both presenters are created before
        // super.onCreate in case the base setup asks for them.
        audioDevice = RazerDeviceManager.getInstance().audioDevices
        scanPresenter = RazerBluetoothScanPresenter(this, this, ArrayList())
        this.resumeConnectionPresenter = ResumeConnectionPresenter(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reconnect)
        setUpToolbar()
        // Only on first creation; after recreation the fragment manager restores the fragment
        // itself, and commitNow attaches it before the code below runs.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(com.daltanor.hazel.R.id.container,
                FragmentScanOrConnect.newInstance(0, true)).commitNow()
        }
        if (intent.hasExtra("fromDisconnect")) {
            fromDisconnect = true
        }
        if (this.scanPresenter.hasAllReconnectPermission()) {
            isPrereqComplete = true
            startScanOrConnect()
        } else {
            isPrereqComplete = false
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The connection is cancelled at once, and reset runs 3000 ms later on the IO dispatcher
        // with any exception ignored.
        this.resumeConnectionPresenter.cancel()
        GlobalScope.launch(Dispatchers.IO) {
            try {
                delay(3000)
                this@ReconnectActivity.resumeConnectionPresenter.reset()
            } catch (e: Exception) {
            }
        }
    }

    override fun prerequisitComplete() {
        super.prerequisitComplete()
        if (!isPrereqComplete) {
            isPrereqComplete = true
            GlobalScope.launch(Dispatchers.Main) {
                startScanOrConnect()
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun permissionRequired(type: PermissionType) {
        if (isFinishing) return
        // GPS-permission and location-enabled requests only close an open dialog. Other types
        // share one dialog: the first request creates it, and later requests just change its type
        // by ordinal.
        if (type == PermissionType.GPS_PERMISSION) {
            btPermissionDialogFragment?.dismiss()
            return
        }
        if (type == PermissionType.LOCATION_ENABLED) {
            btPermissionDialogFragment?.dismiss()
            return
        }
        if (btPermissionDialogFragment == null) {
            btPermissionDialogFragment = BtPermissionDialogFragment.newInstance(permissionType = type.ordinal)
            btPermissionDialogFragment?.onPositiveClick = { onRequirementDialog(it) }
            btPermissionDialogFragment?.onSettingsClick = { onSettingClick() }
            btPermissionDialogFragment?.onCancel = { onCancelPermission() }
            try {
                // If show throws, the dialog reference stays set, so later requests only call
                // setType on it.
                btPermissionDialogFragment?.show(supportFragmentManager,
                    BtPermissionDialogFragment::class.java.name)
            } catch (e: Exception) {

            }
        } else btPermissionDialogFragment?.setType(type.ordinal)
    }

    private fun setUpToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<MaterialTextView>(R.id.tvBatteryStatus).visibility = View.GONE
    }

    /**
     * Scan timeouts leave this screen unchanged.
     */
    override fun scanTimeOut(errorCode: Int) {

    }
}
