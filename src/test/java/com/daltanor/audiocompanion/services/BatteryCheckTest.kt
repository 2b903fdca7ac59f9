/*
 * Exercises the battery check against the StandInMask under Robolectric. A broadcast or alarm
 * starts CheckBatteryIntentService, runStartedCheck creates it and calls its onHandleIntent
 * directly, and the tests then inspect notification 122 and the next scheduled alarm. Each check
 * begins with the mask connections closed, so the service has to connect by itself.
 * lastBatteryUpdate is reset before each check so that no cached level is reused. Other tests
 * cover rescheduling after boot, TaskChecker closing the connections, and the log line written on
 * an account change.
 */
package com.daltanor.audiocompanion.services

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.daltanor.audiocompanion.AudioApplication
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.standin.StandInMask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BatteryCheckTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** Runs the check service the app started, as the system would: create, then its work. */
    private fun runStartedCheck() {
        // Delivers the pending broadcasts so that the receiver's start of the service is recorded.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedService
        assertEquals(CheckBatteryIntentService::class.java.name, intent.component!!.className)
        // Only create runs here; the service's work is invoked directly below.
        val service = Robolectric.buildService(CheckBatteryIntentService::class.java, intent).create().get()
        assertNotNull(shadowOf(service).lastForegroundNotification) // a foreground start goes foreground at once
        // onHandleIntent is protected, so it is called through reflection with the same intent the
        // system would pass.
        CheckBatteryIntentService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, intent)
    }

    /**
     * Leaves the mask with the given raw battery value, connected once and then disconnected, so a
     * later check has to open the connection itself.
     */
    private fun maskInBackground(batteryRaw: Int): StandInMask {
        val mask = StandInMask.install()
        mask.batteryRaw = batteryRaw
        StandInMask.connectHazel(mask)
        RazerDeviceManager.getInstance().closeAllConnections()
        return mask
    }

    @Test
    fun aLowReadingNotifiesOncePerLowSpell_aHighReadingEndsTheSpell() {
        val mask = maskInBackground(50) // 20 %
        AudioApplication.enableNotif(app)
        fun check() {
            RazerDeviceManager.getInstance().primary.lastBatteryUpdate = 0 // a later check: no cached level
            app.sendBroadcast(Intent(app, com.daltanor.audiocompanion.recievers.ConnectAndNotifyBroadcaster::class.java))
            runStartedCheck()
            RazerDeviceManager.getInstance().closeAllConnections()
        }
        check()
        // A low reading posts notification 122.
        assertNotNull(notifications.getNotification(122))
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll() // swiped away
        check()
        // A second low reading in the same low spell posts nothing, even though the first
        // notification was dismissed.
        assertNull(notifications.getNotification(122))
        mask.batteryRaw = 255
        check()
        // Raw 255 is a full level: nothing is posted, and the low spell ends.
        assertNull(notifications.getNotification(122))
        mask.batteryRaw = 50
        check()
        // A low reading after the high one starts a new spell, so the notification comes back.
        assertNotNull(notifications.getNotification(122))
    }

    @Test
    fun theAlarmRunsACheckThatReadsTheMaskNotifiesAndSchedulesTheNext_disabledRunsNothing() {
        val mask = maskInBackground(50)
        AudioApplication.enableNotif(app)
        // Enabling notifications scheduled an alarm; firing it uses it up, so none is left until
        // the check runs.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        assertNull(alarms.peekNextScheduledAlarm())
        runStartedCheck()
        assertNotNull(notifications.getNotification(122))
        // The check itself schedules the next alarm.
        assertNotNull(alarms.peekNextScheduledAlarm())

        AudioApplication.disableNotif(app)
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // Emptied so the test can show that the disabled check sends the mask nothing.
        mask.received.clear()
        app.sendBroadcast(Intent(app, com.daltanor.audiocompanion.recievers.ConnectAndNotifyBroadcaster::class.java))
        runStartedCheck()
        assertNull(notifications.getNotification(122))
        // With notifications disabled, the check posts nothing and leaves no alarm scheduled.
        assertNull(alarms.peekNextScheduledAlarm())
        assertTrue(mask.received.isEmpty())
    }

    @Test
    fun afterBootTheCheckIsScheduledAgainOnlyWhenEnabled() {
        maskInBackground(255)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        runStartedCheck()
        // A boot with notifications disabled schedules no check.
        assertNull(alarms.peekNextScheduledAlarm())

        AudioApplication.enableNotif(app)
        val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarms.scheduledAlarms.forEach { alarmManager.cancel(it.operation) } // a reboot forgets the alarm
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        runStartedCheck()
        // A boot with notifications enabled schedules the check again; at raw 255 nothing is
        // posted.
        assertNotNull(alarms.peekNextScheduledAlarm())
        assertNull(notifications.getNotification(122))
    }

    @Test
    fun removingTheAppsTaskClosesTheMaskConnections() {
        StandInMask.connectHazel(StandInMask.install())
        assertTrue(RazerDeviceManager.getInstance().isConnected)
        val checker = Robolectric.buildService(TaskChecker::class.java).create().get()
        // The service is bound before the task removal it reacts to.
        checker.onBind(Intent(app, TaskChecker::class.java))
        checker.onTaskRemoved(Intent())
        assertFalse(RazerDeviceManager.getInstance().isConnected)
    }

    @Test
    fun anAccountChangeIsLoggedWithWhetherTheAppIsInFront() {
        // The receiver logs under the tag audioshare: first "modified" joined to the action, then
        // whether the app is in front.
        app.sendBroadcast(Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"))
        shadowOf(Looper.getMainLooper()).idle()
        val logs = { ShadowLog.getLogsForTag("audioshare").map { it.msg } }
        val front = if (AudioApplication.isAppOnForeGround()) "app in foreground" else "app in background"
        assertEquals(listOf("modifiedandroid.accounts.LOGIN_ACCOUNTS_CHANGED", front), logs())
        // Setting up an activity brings the app to the front, so the next broadcast logs it as in
        // the foreground.
        Robolectric.buildActivity(Activity::class.java).setup()
        app.sendBroadcast(Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("app in foreground", logs().last())
    }
}
