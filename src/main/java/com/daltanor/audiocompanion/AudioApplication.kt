/*
 * Initializes RazerDeviceManager when the process starts, counts started activities so other code
 * can ask whether any screen is visible, and manages the low-battery notification flag and its
 * alarm. The flag lives in the default shared preferences. enableNotif stores true and then arms
 * the alarm, and disableNotif stores false and cancels the same alarm. Every alarm uses one
 * PendingIntent: the receiver is named by class, the request code is 0, and FLAG_UPDATE_CURRENT is
 * set. So a new scheduleBatteryCheck replaces the pending alarm instead of adding a second one.
 */
package com.daltanor.audiocompanion

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.preference.PreferenceManager
import com.daltanor.audiocompanion.manager.RazerDeviceManager

/**
 * Starts the device manager and keeps the low-battery notification setting and its periodic
 * background check.
 */
class AudioApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Runs before any activity is created, so screens can call
        // RazerDeviceManager.getInstance() and get the instance made here.
        RazerDeviceManager.init(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // Holds started minus stopped activities. With two screens started and one stopped
                // it is 1, so isAppOnForeGround stays true.
                startedActivities++
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivities--
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        private const val PREF_NOTIF_ENABLED = "battery_notif_enabled"
        private const val BATTERY_CHECK_RECEIVER = "com.daltanor.audiocompanion.recievers.ConnectAndNotifyBroadcaster"

        @Volatile
        private var startedActivities = 0

        fun isNotifEnabled(context: Context): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_NOTIF_ENABLED, false)

        fun enableNotif(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_NOTIF_ENABLED, true).apply()
            // Must follow the putBoolean. apply updates the in-memory preferences at once, so the
            // isNotifEnabled check inside scheduleBatteryCheck already reads true.
            scheduleBatteryCheck(context, -1)
        }

        fun disableNotif(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_NOTIF_ENABLED, false).apply()
            // Cancelling works because batteryCheckIntent builds an equal PendingIntent, with the
            // same component and request code 0.
            alarmManager(context).cancel(batteryCheckIntent(context))
        }

        /**
         * Sets the alarm that wakes ConnectAndNotifyBroadcaster for the next battery check: in 15
         * minutes at 30 % or less (or when the level is unknown, -1), else in an hour. Nothing
         * when the notification is off.
         */
        fun scheduleBatteryCheck(context: Context, battery: Int) {
            if (!isNotifEnabled(context)) return
            // Battery 30 gives 15 minutes and battery 31 gives 60.
            val minutes = if (battery <= 30) 15L else 60L
            // Arms a single alarm, not a repeating one. The receiver has to schedule the next
            // check itself. ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and
            // wakes the device.
            alarmManager(context).set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + minutes * 60_000L,
                batteryCheckIntent(context)
            )
        }

        /**
         * True while at least one activity is between onStart and onStop.
         */
        fun isAppOnForeGround(): Boolean = startedActivities > 0

        private fun alarmManager(context: Context) =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        /**
         * The explicit component keeps the broadcast inside the app. FLAG_UPDATE_CURRENT reuses
         * the existing PendingIntent, which is what lets set replace and cancel match.
         */
        private fun batteryCheckIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(
                context, 0, Intent().setClassName(context, BATTERY_CHECK_RECEIVER),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
    }
}
