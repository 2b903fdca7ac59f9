/*
 * Drives SplashActivity under Robolectric and checks which screen it starts next for four starting
 * states: no known device, a Hazel set active in RazerDeviceManager, a connected StandInMask, and
 * a stored minimum app version. Each test prepares its state before start() builds and runs the
 * activity, then reads the next started intent from the activity's shadow. The last test also
 * builds the update screen from that intent and clicks its button to check the link it opens.
 */
package com.daltanor.audiocompanion.ui.splash

import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.audiocompanion.model.devices.Hazel
import com.daltanor.audiocompanion.presenters.SplashPresenter
import com.daltanor.audiocompanion.standin.StandInMask
import com.daltanor.audiocompanion.ui.dashboard.DashboardActivity
import com.daltanor.audiocompanion.ui.device_selection.DeviceSelectionActivity
import com.daltanor.audiocompanion.ui.scan_connect_pair.ReconnectActivity
import com.tallavik.android.ui.activity.ActivityForceUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /**
     * setup() runs the activity through create, start and resume, so any navigation the splash
     * screen does on launch has already happened when the activity is returned.
     */
    private fun start() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    @Test
    fun withoutAKnownDeviceItOpensDeviceSelection() {
        val splash = start()
        assertEquals(DeviceSelectionActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        // Besides starting the next screen, the splash screen must finish itself.
        assertTrue(splash.isFinishing)
    }

    @Test
    fun withAKnownDeviceItOpensReconnect() {
        // The active device is set before start() so the splash screen finds it on launch.
        RazerDeviceManager.getInstance().setActive(Hazel().apply { address = "00:11:22:33:44:55" })
        val next = shadowOf(start()).nextStartedActivity
        assertEquals(ReconnectActivity::class.java.name, next.component?.className)
        // The known device travels in the intent as a parcelable list under the "data" key;
        // single() fails unless exactly one device was passed.
        assertEquals("00:11:22:33:44:55", next.getParcelableArrayListExtra<BluetoothDevice>("data")!!.single().address)
    }

    @Test
    fun whileTheMaskIsStillConnectedItOpensTheDashboard() {
        // Connecting the installed mask before launch sends the splash screen straight to the
        // dashboard instead of to reconnect.
        StandInMask.connectHazel(StandInMask.install())
        assertEquals(DashboardActivity::class.java.name, shadowOf(start()).nextStartedActivity.component?.className)
    }

    @Test
    fun belowTheMinimumVersionItOpensTheUpdateScreenWhichOpensTheMarket() {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the minimum of 5 is stored before start() reads it;
        // the test expects this to be above the app's own version.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putLong(SplashPresenter.KEY_MIN_APP_VERSION, 5L).commit()
        val next = shadowOf(start()).nextStartedActivity
        assertEquals(ActivityForceUpdate::class.java.name, next.component?.className)

        // Passing next to buildActivity gives the update screen the same intent the splash screen
        // sent.
        val update = Robolectric.buildActivity(ActivityForceUpdate::class.java, next).setup().get()
        assertEquals(app.getString(R.string.app_name), update.findViewById<TextView>(R.id.tvForceUpdateAppName).text)
        update.findViewById<View>(R.id.btForceUpdate).performClick()
        // The click must open a market link built from the app's own package name.
        assertEquals("market://details?id=${app.packageName}", shadowOf(update).nextStartedActivity.dataString)
    }
}
