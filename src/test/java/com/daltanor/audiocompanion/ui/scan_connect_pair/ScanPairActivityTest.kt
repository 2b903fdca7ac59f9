/*
 * Robolectric tests of ScanPairActivity as reached from device selection. They cover searching,
 * finding and storing the mask, timing out and retrying or cancelling, the dialog for each missing
 * prerequisite, and leaving mid-connect. `phone` grants the scan permissions and turns Bluetooth
 * and location on before each test, so every test starts with all prerequisites met and removes
 * them one at a time. `openScan` picks the Hazel row in DeviceSelectionActivity and builds the
 * scan activity from the intent that row started. `click` and `waitFor` move the main looper's
 * clock, so guarded clicks and scan timeouts happen without real waiting.
 */
package com.daltanor.audiocompanion.ui.scan_connect_pair

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.devices.Hazel
import com.daltanor.audiocompanion.model.devices.HazelWhite
import com.daltanor.audiocompanion.standin.StandInMask
import com.daltanor.audiocompanion.ui.dashboard.DashboardActivity
import com.daltanor.audiocompanion.ui.device_selection.DeviceSelectionActivity
import com.daltanor.audiocompanion.utils.C
import com.daltanor.commonbluetooth.base.bluetooth.RazerBluetoothScanPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ScanPairActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The adapter and location manager are fetched once per test instance, and both the shadows
     * and the scanner counts use them.
     */
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val location = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Spread into `grantPermissions` in `phone`; the prerequisite test later denies location from
     * this set.
     */
    private val scanPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
    )

    @Before
    fun phone() {
        shadowOf(app).grantPermissions(*scanPermissions)
        shadowOf(adapter).setEnabled(true)
        shadowOf(location).setLocationEnabled(true)
    }

    /** Device selection lists the supported devices; the hazel row opens the scan screen. */
    private fun chooseHazel(): ScanPairActivity = openScan().get()

    private fun openScan(): ActivityController<ScanPairActivity> {
        val selection = Robolectric.buildActivity(DeviceSelectionActivity::class.java).setup().get()
        val list = selection.findViewById<RecyclerView>(R.id.rvDevices)
        // The device list shows one row per entry in `C.supportedDevices`.
        assertEquals(C.supportedDevices.size, list.adapter!!.itemCount)
        // Uses an exact class match, so an entry whose class is a subclass of Hazel is not picked.
        // The holder is null unless that position is laid out, and then `!!` throws.
        list.findViewHolderForAdapterPosition(C.supportedDevices.indexOfFirst { it.javaClass == Hazel::class.java })!!
            .itemView.performClick()
        val next = shadowOf(selection).nextStartedActivity
        // Robolectric only records the started intent, so the scan activity is built from it; the
        // controller is returned still set up.
        return Robolectric.buildActivity(ScanPairActivity::class.java, next).setup()
    }

    private fun click(root: View, id: Int) {
        // 1100 ms clears the one-second click guard, and the 200 ms afterwards lets posted
        // reactions to the click run before asserting.
        pass(1100)
        root.findViewById<View>(id).performClick()
        pass(200)
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /**
     * Counts the LE scans that the shadow scanner holds as running; the tests expect one while
     * searching and zero once stopped.
     */
    private fun activeScans() = shadowOf(adapter.bluetoothLeScanner).activeScans.size

    @Test
    fun choosingTheHazelStartsSearchingForIt() {
        val scan = chooseHazel()
        assertEquals(app.getString(R.string.searching), text(scan.window.decorView, R.id.tvSearch))
        assertEquals(1, activeScans())
    }

    @Test
    fun theMaskIsFoundIdentifiedConnectedAndStoredThenGetStartedOpensTheDashboard() {
        // Installed with edition 1, the app stores the mask as a HazelWhite, as asserted below.
        StandInMask.install(edition = 1)
        val scan = chooseHazel()
        val root = scan.window.decorView
        // `prevScanValue` 2 is the state in which the mask is connected and stored.
        waitFor { scan.getScanViewModelScanning().prevScanValue == 2 }
        val stored = RazerDeviceManager.getInstance().primary
        assertTrue(stored is HazelWhite)
        assertEquals(StandInMask.ADDRESS, stored!!.address)
        assertTrue(RazerDeviceManager.getInstance().isConnected)
        assertEquals(app.getString(R.string.device_connected), text(root, R.id.tvSearch))

        // The same btSearch button acts as Get Started once connected and opens the dashboard.
        click(root, R.id.btSearch)
        assertEquals(DashboardActivity::class.java.name, shadowOf(scan).nextStartedActivity.component?.className)
    }

    @Test
    fun leavingAsTheMaskConnectsDoesNotCrash() {
        StandInMask.install()
        val crashes = ArrayList<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // Exceptions reported to this thread's handler are recorded instead of reaching the
        // previous handler; `finally` restores it so later tests see the original.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            val scan = openScan()
            waitFor { scan.get().getScanViewModelScanning().prevScanValue == 2 }
            scan.pause().stop().destroy() // before the ring fills, 300 ms after success shows
            // Runs the clock past the point where the posted work after success would fire, now
            // against a destroyed activity.
            pass(500)
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun nothingFoundTimesOutThenTryAgainSearchesAndCancelLeavesForDeviceSelection() {
        val scan = chooseHazel()
        val root = scan.window.decorView
        // Advancing past the presenter's SCAN_TIME_MS lets the scan timeout fire with no device
        // found.
        pass(RazerBluetoothScanPresenter.SCAN_TIME_MS + 100)
        assertEquals(app.getString(R.string.unable_to_find_your_mask), text(root, R.id.tvSearch))
        assertEquals(0, activeScans())

        // The first click after a timeout searches again and starts one scan. The second click,
        // made while searching, cancels: it opens device selection, finishes the activity and
        // stops the scan.
        click(root, R.id.btSearch)
        assertEquals(app.getString(R.string.searching), text(root, R.id.tvSearch))
        assertEquals(1, activeScans())

        click(root, R.id.btSearch)
        assertEquals(DeviceSelectionActivity::class.java.name, shadowOf(scan).nextStartedActivity.component?.className)
        assertTrue(scan.isFinishing)
        assertEquals(0, activeScans())
    }

    @Test
    fun eachMissingPrerequisiteShowsItsDialogWhoseButtonAsksForIt() {
        // Bluetooth is off before the activity is built, so the first prerequisite check shows the
        // Bluetooth dialog.
        shadowOf(adapter).setEnabled(false)
        val scan = chooseHazel()
        // Gives the dialog fragment time to be committed before its view is read.
        pass(100)
        var dialog = scan.btPermissionDialogFragment!!.requireView()
        assertEquals(app.getString(R.string.permission_bluetooth_required), text(dialog, R.id.tvDialogTitle))
        click(dialog, R.id.btDialogEnable)
        // Enable asks for Bluetooth through ACTION_REQUEST_ENABLE started for a result, while the
        // settings icon opens the app's details screen.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(scan).nextStartedActivityForResult.intent.action)
        click(dialog, R.id.ivSettings)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(scan).nextStartedActivity.action)

        shadowOf(adapter).setEnabled(true)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The check is re-run by hand after each change, since changing the shadows alone does not
        // trigger it.
        scan.scanPresenter.checkRequiredPermission()
        pass(100)
        dialog = scan.btPermissionDialogFragment!!.requireView()
        // The location-permission dialog uses a different layout, with tvTitle and btOk instead of
        // tvDialogTitle and btDialogEnable.
        assertEquals(app.getString(R.string.permission_location_enable), text(dialog, R.id.tvTitle))
        click(dialog, R.id.btOk)
        // OK requests the fine-location permission through the activity's permission request.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(scan).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(location).setLocationEnabled(false)
        scan.scanPresenter.checkRequiredPermission()
        assertEquals(app.getString(R.string.permission_bluetooth_location), text(dialog, R.id.tvDialogTitle))
        click(dialog, R.id.btDialogEnable)
        // With location services off, Enable opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(scan).nextStartedActivity.action)

        shadowOf(location).setLocationEnabled(true)
        scan.scanPresenter.checkRequiredPermission()
        pass(100)
        // Once every prerequisite holds, the dialog fragment is cleared and exactly one scan
        // starts.
        assertEquals(null, scan.btPermissionDialogFragment)
        assertEquals(1, activeScans())
    }
}
