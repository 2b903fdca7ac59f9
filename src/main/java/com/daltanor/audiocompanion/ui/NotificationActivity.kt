package com.daltanor.audiocompanion.ui

import android.app.Activity
import android.os.Bundle

/** Opened from RazerDfuService's notification: shows the app's task, starting the app if it is not running. */
class NotificationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isTaskRoot) packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
        finish()
    }
}
