package com.daltanor.audiocompanion.presenters

import androidx.core.content.pm.PackageInfoCompat
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.ui.splash.SplashView
import com.daltanor.commonbluetooth.base.BasePresenter

/**
 * Picks the first screen: the forced update when the app is older than the minimum version
 * setting, the dashboard while the mask is still connected, the reconnect screen when a device
 * is known, otherwise device selection.
 */
class SplashPresenter(view: SplashView) : BasePresenter<SplashView>(view) {

    companion object {
        /** Lowest app version code allowed to run (default: any). */
        const val KEY_MIN_APP_VERSION = "min_app_version"
        /** Where the app can be downloaded without the store. */
        const val KEY_DIRECT_DOWNLOAD = "direct_download_url"
    }

    override fun onResume() {
        super.onResume()
        val view = view() ?: return
        val manager = RazerDeviceManager.getInstance()
        when {
            updateRequired() -> view.showForceUpdate(
                "market://details?id=${context.packageName}",
                prefs.getString(KEY_DIRECT_DOWNLOAD, null)
                    ?: "https://play.google.com/store/apps/details?id=${context.packageName}"
            )
            manager.isConnected -> view.stillConnectedGotoDashboard()
            manager.audioDevices.isNotEmpty() -> view.gotoReconnect(ArrayList(manager.audioDevices))
            else -> view.gotoDeviceSelection()
        }
    }

    private fun updateRequired(): Boolean {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return prefs.getLong(KEY_MIN_APP_VERSION, 0L) > PackageInfoCompat.getLongVersionCode(info)
    }
}
