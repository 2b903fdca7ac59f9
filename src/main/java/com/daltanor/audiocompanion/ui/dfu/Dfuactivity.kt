/*
 * Hosts a DfuFragment and relays the firmware update presenter's callbacks to it: progress,
 * release notes, error and success. Battery readings from the BatteryPresenter decide whether the
 * update starts. If no reading is under the threshold, onUpdateStartPress asks the firmware
 * presenter to start. The companion flag started is set when an update begins and cleared on error
 * or success. While it is set, it blocks a second start, back navigation and reconnecting after a
 * disconnect.
 */
package com.daltanor.audiocompanion.ui.dfu

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.google.android.material.textview.MaterialTextView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.presenters.BatteryPresenter
import com.daltanor.audiocompanion.presenters.FirmwareUpdatePresenter
import com.daltanor.audiocompanion.ui.base.BaseConnectivityActivity
import com.daltanor.audiocompanion.ui.dashboard.BatteryView
import com.daltanor.audiocompanion.ui.dashboard.FirmwareUpdateView
import com.daltanor.audiocompanion.utils.C
import com.daltanor.commonbluetooth.base.BasePresenter
import com.daltanor.commonbluetooth.base.BaseView

class Dfuactivity : BaseConnectivityActivity(),
    FirmwareUpdateView, DfuFragment.DfuFragmentInteraction,
    BatteryView {
    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Assigned in onCreate before the base onCreate runs, so they exist when getPresenters is
     * first read.
     */
    lateinit var firmwareUpdatePresenter: FirmwareUpdatePresenter
    lateinit var dfuFragment: DfuFragment
    lateinit var batteryPresenter: BatteryPresenter
    /**
     * Taken from the "languageChange" extra; when true, a successful update skips
     * firmwareUpdateSuccess.
     */
    var languageChangeOnly = false
    override fun onFirmwareUpdateStart() {
        // Callbacks that arrive after the activity began finishing are dropped before they reach
        // the fragment.
        if (isFinishing) {
            return
        }
        try {
            // Also set here, so an update started from the presenter side blocks back navigation
            // as well.
            started = true
            dfuFragment.onFirmwareUpdateStart()
        } catch (ignored: Exception) {

        }
    }

    override fun onFirmwareUpdateAvailable() {

    }

    override fun onFirmwareReadyToInstall(updateNow: Boolean, releaseNotes: String) {
        dfuFragment.setReleaseNotes(releaseNotes)
    }

    override fun onShowStartTransfer(releaseNotes: String) {
        dfuFragment.setReleaseNotes(releaseNotes)
    }

    override fun onfirmwareUpdateError() {
        started = false
        dfuFragment.onFirmwareError()
    }

    override fun onFirmwareSuccess() {
        // Clearing the flag re-enables back navigation and reconnects before the result is shown.
        started = false
        dfuFragment.onFirmwareUpdateSucess()
        if (!languageChangeOnly)
            firmwareUpdateSuccess()
    }

    override fun isLanguageChange(): Boolean {
        return languageChangeOnly
    }

    override fun noFirmwareUpdate() {

    }

    override fun onProgress(totalUpdatePercent: Float, releaseNotes: String) {
        try {
            dfuFragment.setReleaseNotes(releaseNotes)
            dfuFragment.onTotalUpdatePercent(totalUpdatePercent)
        } catch (ignored: Exception) {

        }
    }

    override fun onCorrupted() {

    }

    /**
     * While no update runs, any level under the threshold marks the battery as low, and then the
     * update does not start. The threshold is 75, or 5 when the "staging" preference is on.
     * Example: levels [80, 60] give 60 < 75, so the fragment is told once and nothing starts.
     * Levels [80, 90] or a null array lead to onUpdateStartPress.
     */
    override fun onBatteryUpdate(level: IntArray?) {
        var found = false
        if (!started) {
            val useStaging = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("staging", C.isStagingDefault )
            val lowBatteryThreshold = if (useStaging) 5 else 75
            level?.let {
                it.forEach { left ->
                    if (left < lowBatteryThreshold && !found) {
                        try {
                            dfuFragment.onBatteryLow()
                        } catch (ignored: Exception) {
                        }
                        found = true
                    }
                }
            }
        }
        // When an update is already running, this call returns at once inside onUpdateStartPress.
        if (!found) onUpdateStartPress()
    }

    override fun onBatteryCharging(level: IntArray?) {
        // Charging readings go through the same low-battery gate as ordinary updates.
        onBatteryUpdate(level)
    }

    override fun getContext(): Context {
        return this
    }

    override fun deviceDisconnected() {
        // While an update is running, a disconnect does not trigger reconnect.
        if (started . not()) {
            reconnect()
        }
    }

    override fun onFailedToRecon() {
        finish()
    }

    override fun deviceName(): String {
        val devices = RazerDeviceManager.getInstance().audioDevices
        return devices.first().deviceNameResource.let {
            getString(it)
        }
    }

    override fun checkOnResume(): Boolean {
        return false
    }


    override fun onUpdateStartPress() {
        // Guards against repeated battery readings starting the presenter more than once.
        if (started) return
        started = true
        firmwareUpdatePresenter.start()
    }

    override fun onBatteryLow() {
        dfuFragment.onBatteryLow()
    }

    override fun languageChangeRedirected() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The presenters come before the base onCreate, which reads them through getPresenters.
        languageChangeOnly = intent.getBooleanExtra("languageChange", false)
        firmwareUpdatePresenter = FirmwareUpdatePresenter(this, languageChangeOnly)
        batteryPresenter = BatteryPresenter(this)
        super.onCreate(savedInstanceState)
        // The flag lives in the companion, so it outlives earlier instances and is reset for each
        // new screen.
        started = false
        setContentView(R.layout.activity_dfu)
        setUpToolbar()
        if (savedInstanceState == null) {
            dfuFragment = DfuFragment.newInstance()
            // commitNow attaches the fragment synchronously, so dfuFragment is usable before any
            // presenter callback.
            supportFragmentManager.beginTransaction().replace(
                com.daltanor.hazel.R.id.container,
                dfuFragment
            ).commitNow()
        } else {
            // On recreation the fragment manager has restored the fragment.
            dfuFragment = supportFragmentManager.findFragmentById(com.daltanor.hazel.R.id.container) as DfuFragment
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onBackPressed() {
        // Back is ignored while an update is running.
        if (!started) {
            super.onBackPressed()
        }
    }

    override fun onReleaseNotes(releaseNotes: String?) {
        dfuFragment.setReleaseNotes(releaseNotes)
    }

    override fun getPresenters(): List<BasePresenter<out BaseView>> {
        return arrayListOf(firmwareUpdatePresenter, batteryPresenter)
    }

    private fun setUpToolbar() {
        setSupportActionBar(
            findViewById<Toolbar>(R.id.toolbar)
        )
        // The battery status text from the shared toolbar layout is hidden on this screen.
        findViewById<MaterialTextView>(R.id.tvBatteryStatus).visibility = View.GONE
    }

    companion object {
        /**
         * A single flag shared by every instance, marked volatile so callbacks on other threads
         * see the latest value.
         */
        @Volatile
        var started = false
    }
}
