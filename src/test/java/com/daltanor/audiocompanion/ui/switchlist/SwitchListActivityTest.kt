/*
 * Exercises SwitchListActivity, the device list, under Robolectric. Each test seeds
 * RazerDeviceManager with a connected StandInMask and sometimes a saved HazelWhite, starts the
 * activity, and finds rows in its DeviceListView by their visible texts. Taps go through click(),
 * which first lets two seconds of main-looper time pass. Confirmations go through confirm(), which
 * taps the positive button of the newest AlertDialog in a given fragment manager. Results are
 * checked on the manager's device lists and on the next activity the application was asked to
 * start, and the last test polls until a shared device file has been applied.
 */
package com.daltanor.audiocompanion.ui.switchlist

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.customviews.AlertDialog
import com.daltanor.audiocompanion.customviews.DeviceListView
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.audiocompanion.model.devices.HazelWhite
import com.daltanor.audiocompanion.standin.StandInMask
import com.daltanor.audiocompanion.ui.device_selection.DeviceSelectionActivity
import com.daltanor.audiocompanion.ui.scan_connect_pair.ReconnectActivity
import com.daltanor.commonbluetooth.base.model.SharedResourceUtil
import com.google.android.material.textview.MaterialTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Issue 10: the device list, with the stand-in mask connected and a white mask known. */
@RunWith(RobolectricTestRunner::class)
class SwitchListActivityTest {
    /**
     * A getter, so each use fetches the current singleton instead of holding one captured when the
     * test instance was built.
     */
    private val manager get() = RazerDeviceManager.getInstance()

    /**
     * Runs the tasks now due on the main looper, so posted UI work has finished before the test
     * inspects views.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The connected mask and a known white one that is not active. */
    private fun knownDevices(): HazelWhite {
        StandInMask.connectHazel()
        val white = HazelWhite()
        // A distinct address lets later assertions pick this device out of the manager's lists.
        white.address = "C0:FF:EE:00:00:02"
        white.isActive = false
        // Saved before start() so the activity lists it among the known devices on launch.
        manager.saveAudioDevice(listOf(white))
        return white
    }

    private fun start(): ActivityController<SwitchListActivity> {
        val controller = Robolectric.buildActivity(SwitchListActivity::class.java).setup()
        // Lets the activity's posted work finish so the rows exist before tests read them.
        idle()
        return controller
    }

    private fun rows(activity: SwitchListActivity): List<View> {
        val list = activity.findViewById<DeviceListView>(R.id.deviceListView)
        // Rows are the list's child views in display order, header rows such as "currently
        // connected" included.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun texts(row: View): List<String> {
        val ids = listOf(R.id.tvDeviceName, R.id.tvDeviceEditionName)
        // mapNotNull skips rows lacking either text view and hidden texts are dropped, so a header
        // yields one string and a device row yields its name plus its edition when that is shown.
        return ids.mapNotNull { row.findViewById<MaterialTextView>(it) }
            .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
    }

    private fun row(activity: SwitchListActivity, name: String) = rows(activity).first { texts(it).contains(name) }

    private fun click(view: View) {
        // Moves main-looper time forward two seconds and runs what falls due, then clicks and
        // drains the work the click posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        view.performClick()
        idle()
    }

    private fun confirm(fragmentManager: FragmentManager) {
        // last() takes the most recently added AlertDialog, so an older dialog in the same manager
        // is not tapped; it throws if none is shown.
        val dialog = fragmentManager.fragments.filterIsInstance<AlertDialog>().last()
        dialog.requireView().findViewById<View>(R.id.btAlertPositive).performClick()
        idle()
    }

    private fun nextStarted(activity: SwitchListActivity): Intent =
        shadowOf(activity.application).nextStartedActivity

    @Test
    fun showsTheConnectedMaskAndTheKnownDevices() {
        knownDevices()
        val activity = start().get()
        // Expected rows: a "currently connected" header, the connected mask with its black edition
        // text, a "known devices" header, then the white device with its edition text hidden.
        val black = activity.getString(R.string.device_edition_zephyr_black)
        val name = activity.getString(R.string.device_name_hazel)
        assertEquals(
            listOf(listOf(activity.getString(R.string.currently_connected)), listOf(name, black),
                listOf(activity.getString(R.string.known_devices)), listOf(name)),
            rows(activity).map { texts(it) }
        )
        // Row 1 is the connected mask, which must show the connected tick.
        assertEquals(View.VISIBLE, rows(activity)[1].findViewById<View>(R.id.ivIsConnectedTick).visibility)
    }

    @Test
    fun connectingToAKnownDeviceSwitchesAndSearches() {
        val white = knownDevices()
        val activity = start().get()
        val name = activity.getString(R.string.device_name_hazel)
        // last() picks the final row whose only visible text is the device name, the white device;
        // the connected row also shows its edition and so never matches.
        click(rows(activity).last { texts(it) == listOf(name) }.findViewById(R.id.btConnect))
        confirm(activity.supportFragmentManager)
        // After confirming, the white device must be the only active device.
        assertEquals(listOf(white.address), manager.activeAudioDevices.map { it.address })
        assertEquals(ReconnectActivity::class.java.name, nextStarted(activity).component!!.className)
    }

    @Test
    fun forgettingAKnownDevice() {
        val white = knownDevices()
        val activity = start().get()
        // the forget instructions, once
        val instructions = activity.supportFragmentManager.fragments.filterIsInstance<AlertDialog>()
        // Exactly one AlertDialog is expected on this first launch; it is dismissed before the
        // list is used.
        assertEquals(1, instructions.size)
        instructions.single().dismiss()
        val name = activity.getString(R.string.device_name_hazel)
        click(rows(activity).last { texts(it) == listOf(name) }.findViewById(R.id.tvForgot))
        // The forget confirmation belongs to the fragment in R.id.container, so confirm() searches
        // that fragment's child manager, not the activity's.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container)!!
        confirm(fragment.childFragmentManager)
        // Two rows remain: the connected header and the connected mask; the known-devices header
        // is gone with its only device.
        assertEquals(2, rows(activity).size)
        assertFalse(manager.allAudioDevices.any { it.address == white.address })
        // Re-initialising the manager and checking again shows the removal holds beyond the
        // current in-memory list.
        RazerDeviceManager.init(activity.applicationContext)
        assertFalse(manager.allAudioDevices.any { it.address == white.address })
        // A second launch must show no AlertDialog, so the instructions appear only once.
        assertTrue(start().get().supportFragmentManager.fragments.filterIsInstance<AlertDialog>().isEmpty())
    }

    @Test
    fun addingADeviceDisconnectsAndOpensDeviceSelection() {
        StandInMask.connectHazel()
        val activity = start().get()
        click(activity.findViewById(R.id.tvAddDevices))
        confirm(activity.supportFragmentManager)
        // Confirming must disconnect the mask and clear every active device before device
        // selection opens.
        assertFalse(manager.isConnected)
        assertTrue(manager.activeAudioDevices.isEmpty())
        assertEquals(DeviceSelectionActivity::class.java.name, nextStarted(activity).component!!.className)
    }

    @Test
    fun sharedListAddsUnknownDevicesAndDropsRemovedOnes() {
        StandInMask.connectHazel()
        val gone = HazelWhite()
        gone.address = "C0:FF:EE:00:00:03"
        gone.isActive = false
        // Flagged for shared storage, so the shared file written below, which lacks this address,
        // should make the manager drop it.
        gone.saveToSharedStorage = true
        manager.saveAudioDevice(listOf(gone))
        // mkdirs creates the folder first; the file lists one new address, which the manager must
        // add as an inactive device.
        SharedResourceUtil.sharedFile().apply { parentFile!!.mkdirs() }
            .writeText("""[{"address": "C0:FF:EE:00:00:04", "type": 15, "model": 52}]""")

        val controller = start()
        // pause() then resume() runs the activity's resume handling again after the file exists.
        controller.pause().resume()
        var addresses = emptyList<String>()
        // Polls up to 100 times with 20 ms sleeps, about two seconds, draining the main looper
        // each round, and stops once the removed address is gone and the new one is present.
        for (i in 0 until 100) {
            idle()
            addresses = manager.allAudioDevices.map { it.address }
            if (!addresses.contains(gone.address) && addresses.contains("C0:FF:EE:00:00:04")) break
            Thread.sleep(20)
        }
        // Order matters: the connected mask first, then the added device, with the dropped address
        // absent.
        assertEquals(listOf(StandInMask.ADDRESS, "C0:FF:EE:00:00:04"), addresses)
        assertFalse(manager.allAudioDevices.single { it.address == "C0:FF:EE:00:00:04" }.isActive)
    }
}
