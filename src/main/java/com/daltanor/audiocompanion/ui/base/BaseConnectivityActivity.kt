package com.daltanor.audiocompanion.ui.base

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import com.daltanor.audiocompanion.manager.RazerDeviceManager

/**
 * A screen that needs the device connected: when the link drops while it is shown (or is down
 * when it comes back, if checkOnResume()), deviceDisconnected() runs, which by default opens the
 * reconnect screen.
 */
abstract class BaseConnectivityActivity : SharedResourceBaseActivity() {

    private val watchHandler = Handler(Looper.getMainLooper())
    private var wasConnected = false
    private var reconnecting = false

    private val watchConnection: Runnable = object : Runnable {
        override fun run() {
            val connected = isDeviceConnected()
            if (wasConnected && !connected) {
                deviceDisconnected()
            }
            wasConnected = connected
            watchHandler.postDelayed(this, WATCH_INTERVAL_MS)
        }
    }

    private fun isDeviceConnected(): Boolean {
        val manager = RazerDeviceManager.getInstance()
        return !manager.hasActiveEarbuds() || manager.isConnected || manager.isConnecting
    }

    /** Whether a link that is down when the screen comes back counts as a disconnect. */
    open fun checkOnResume(): Boolean = true

    open fun deviceDisconnected() {
        reconnect()
    }

    /** Opens the reconnect screen; onFailedToRecon() runs when it comes back without a link. */
    open fun reconnect() {
        if (reconnecting || killed || isFinishing) return
        reconnecting = true
        val intent = Intent().setClassName(this, RECONNECT_ACTIVITY)
        intent.putExtra("fromDisconnect", true)
        startActivityForResult(intent, RECONNECT_REQUEST)
    }

    open fun onFailedToRecon() {
    }

    /** The firmware is on the device, which restarts: back to the screen below. */
    open fun firmwareUpdateSuccess() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wasConnected = isDeviceConnected()
    }

    override fun onResume() {
        super.onResume()
        wasConnected = isDeviceConnected()
        if (checkOnResume() && !wasConnected) {
            deviceDisconnected()
        }
        watchHandler.postDelayed(watchConnection, WATCH_INTERVAL_MS)
    }

    override fun onPause() {
        watchHandler.removeCallbacks(watchConnection)
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RECONNECT_REQUEST) {
            reconnecting = false
            if (!isDeviceConnected()) onFailedToRecon()
        }
    }

    /** Counts the launches of this screen. */
    fun launchIncrement() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs.edit().putInt(LAUNCH_COUNT, prefs.getInt(LAUNCH_COUNT, 0) + 1).apply()
    }

    /** Whether the app was launched often enough to ask for a rating. */
    fun checkIfCanAskForRating(): Boolean =
        PreferenceManager.getDefaultSharedPreferences(this).getInt(LAUNCH_COUNT, 0) >= RATING_AFTER_LAUNCHES

    companion object {
        const val RECONNECT_REQUEST = 4711
        /** The reconnect screen. */
        private const val RECONNECT_ACTIVITY = "com.daltanor.audiocompanion.ui.scan_connect_pair.ReconnectActivity"
        const val WATCH_INTERVAL_MS = 1000L
        private const val LAUNCH_COUNT = "launch_count"
        private const val RATING_AFTER_LAUNCHES = 5
    }
}
