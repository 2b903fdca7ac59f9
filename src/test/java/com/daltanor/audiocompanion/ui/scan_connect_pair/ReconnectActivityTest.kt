/*
 * Robolectric tests of ReconnectActivity, which reconnects to the device stored as active in the
 * device manager. It opens the dashboard on success and shows the try-again and Add New choices on
 * failure. `phone` runs before each test to grant BLUETOOTH_CONNECT and enable the shadow adapter.
 * `reconnectTo` stores the active Hazel before building the activity, so the activity finds it
 * when it starts. Waiting uses `waitFor` and `pass`, which move the main looper's clock forward.
 */
package com.daltanor.audiocompanion.ui.scan_connect_pair

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.devices.Hazel
import com.daltanor.audiocompanion.standin.StandInMask
import com.daltanor.audiocompanion.ui.dashboard.DashboardActivity
import com.daltanor.audiocompanion.ui.device_selection.DeviceSelectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReconnectActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the singleton is fetched on every use rather than captured when the test object
     * is constructed.
     */
    private val manager get() = RazerDeviceManager.getInstance()

    @Before
    fun phone() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
    }

    private fun reconnectTo(address: String): ReconnectActivity {
        // The active device must be set before the activity is built; the activity reconnects to
        // this address.
        manager.setActive(Hazel().apply { this.address = address })
        return Robolectric.buildActivity(ReconnectActivity::class.java).setup().get()
    }

    @Test
    fun theStoredMaskIsReconnectedAndTheDashboardOpens() {
        StandInMask.install()
        val reconnect = reconnectTo(StandInMask.ADDRESS)
        // Moves the clock forward until the activity records a start, which happens once the
        // reconnect succeeds.
        waitFor { shadowOf(reconnect).peekNextStartedActivity() != null }
        assertEquals(DashboardActivity::class.java.name, shadowOf(reconnect).nextStartedActivity.component?.className)
        assertTrue(manager.isConnected)
    }

    @Test
    fun failingOffersTryAgainAndAddNewWhichForgetsTheMask() {
        // No StandInMask is installed in this test, so nothing answers at this address and the
        // reconnect fails.
        val reconnect = reconnectTo("C0:FF:EE:00:00:99")
        val root = reconnect.window.decorView
        // The scanning view model's `prevScanValue` reaching -1 marks the failed state whose texts
        // are checked next.
        waitFor { reconnect.getScanViewModelScanning().prevScanValue == -1 }
        assertEquals(app.getString(R.string.unable_to_find_your_mask), root.findViewById<TextView>(R.id.tvSearch).text.toString())
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.btAddNew).visibility)

        // Without this pass the click would land inside the one-second click guard and be dropped.
        pass(1100)
        root.findViewById<View>(R.id.btAddNew).performClick()
        // Add New clears every stored audio device before leaving for device selection.
        assertTrue(manager.allAudioDevices.isEmpty())
        val selection = shadowOf(reconnect).nextStartedActivity
        assertEquals(DeviceSelectionActivity::class.java.name, selection.component?.className)
        assertTrue(selection.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0) // clearing the task needs a new one
    }
}
