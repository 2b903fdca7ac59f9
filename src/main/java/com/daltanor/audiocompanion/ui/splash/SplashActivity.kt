/*
 * Shows the launch screen and hands the routing decision to SplashPresenter, which gets this
 * activity as its SplashView. The presenter picks one of four exits: reconnect with a device list,
 * device selection, dashboard, or a forced-update screen. Each exit starts its target and finishes
 * this activity, so Back does not return to the splash.
 */
package com.daltanor.audiocompanion.ui.splash

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.audiocompanion.presenters.SplashPresenter
import com.daltanor.audiocompanion.ui.dashboard.DashboardActivity
import com.daltanor.audiocompanion.ui.device_selection.DeviceSelectionActivity
import com.daltanor.audiocompanion.ui.scan_connect_pair.ReconnectActivity
import com.daltanor.commonbluetooth.base.BaseActivity
import com.daltanor.commonbluetooth.base.BasePresenter
import com.daltanor.commonbluetooth.base.BaseView
import com.tallavik.android.ui.activity.ActivityForceUpdate

class SplashActivity : BaseActivity(), SplashView {
    private lateinit var presenter: SplashPresenter

    override fun getContext(): Context {
        return this
    }

    /**
     * The devices travel under the "data" extra key, so any reader of this intent has to use that
     * same key.
     */
    override fun gotoReconnect(devices: ArrayList<BluetoothDevice>) {
        val intent = Intent(this, ReconnectActivity::class.java)
        intent.putParcelableArrayListExtra("data", devices)
        startActivity(intent)
        finish()
    }

    override fun gotoDeviceSelection() {
        startActivity(Intent(this, DeviceSelectionActivity::class.java))
        finish()
    }

    override fun showForceUpdate(marketUrl: String, directDownload: String) {
        startActivity(
            ActivityForceUpdate.createIntent(this, getString(R.string.app_name),
                marketUrl, directDownload)
        )
        finish()
    }

    override fun stillConnectedGotoDashboard() {
        startActivity(Intent(this, DashboardActivity::class.java))
        finish()
    }

    override fun getPresenters(): List<BasePresenter<out BaseView>> {
        return arrayListOf(presenter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Assigned before anything else because getPresenters reads this lateinit field and would
        // throw if called before this line.
        presenter = SplashPresenter(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The androidx splash API expects to be installed before super.onCreate; a condition
            // that always returns true keeps the splash up until this activity finishes.
            val splashScreen = this.installSplashScreen()
            // Keep the splash visible until the presenter navigates away
            splashScreen.setKeepOnScreenCondition { true }
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

    }
}
