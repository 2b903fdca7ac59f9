package com.daltanor.audiocompanion.presenters

import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.ui.connectivity.ConnectivityView
import com.daltanor.commonbluetooth.base.BasePresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Watches the active device's link while the view is shown and tells the view once when it is
 * lost (or already lost when the view comes back).
 */
class DeviceConnectivityPresenter(view: ConnectivityView) : BasePresenter<ConnectivityView>(view) {

    private val checkConnection: Runnable = object : Runnable {
        override fun run() {
            val manager = RazerDeviceManager.getInstance()
            if (manager.hasActiveEarbuds() && !manager.isConnected && !manager.isConnecting) {
                val device = manager.primary
                GlobalScope.launch(Dispatchers.Main) {
                    view()?.onDisconnected(device)
                }
            } else {
                delayedHandler.postDelayed(this, CHECK_INTERVAL_MS)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        delayedHandler.removeCallbacks(checkConnection)
        delayedHandler.post(checkConnection)
    }

    override fun onPause() {
        super.onPause()
        delayedHandler.removeCallbacks(checkConnection)
    }

    companion object {
        const val CHECK_INTERVAL_MS = 1000L
    }
}
