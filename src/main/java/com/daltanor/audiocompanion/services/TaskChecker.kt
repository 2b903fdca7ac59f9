package com.daltanor.audiocompanion.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.daltanor.audiocompanion.manager.RazerDeviceManager

/**
 * Bound by the dashboard. When the user removes the app's task, the mask connections are closed.
 * The system tells only started services of a removed task, so binding also starts it.
 */
class TaskChecker : Service() {
    override fun onBind(intent: Intent?): IBinder {
        startService(Intent(this, TaskChecker::class.java))
        return Binder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_NOT_STICKY

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        RazerDeviceManager.getInstance().closeAllConnections()
        stopSelf()
    }
}
