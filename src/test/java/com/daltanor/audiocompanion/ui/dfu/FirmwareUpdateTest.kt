/*
 * Robolectric tests of the firmware update path, from the dashboard's update strip through the
 * transfer and install prompt to the DFU screen and its outcomes. `offer` must run before any
 * activity is built, because it starts the FirmwareServer, writes its URL to the "firmware_server"
 * preference and connects the mask that the screens read. DFU progress and errors are injected as
 * local broadcasts using the DfuBaseService action and extra constants, addressed to
 * `hazel.macPlusOne()`. Waits go through `idleUntil`, which drains the main looper and sleeps
 * between checks, so work that completes in real time can land.
 */
package com.daltanor.audiocompanion.ui.dfu

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.customviews.AlertDialog
import com.daltanor.audiocompanion.model.devices.Hazel
import com.daltanor.audiocompanion.services.RazerDfuService
import com.daltanor.audiocompanion.standin.FirmwareServer
import com.daltanor.audiocompanion.standin.StandInMask
import com.daltanor.audiocompanion.ui.dashboard.DashboardActivity
import kotlinx.android.synthetic.main.activity_dashboard.*
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Nullable so that `stop` can skip closing when a test never called `offer`.
     */
    private var server: FirmwareServer? = null
    /**
     * Both `lateinit` fields are assigned only by `offer`; a test that reads them without calling
     * it throws on first access.
     */
    private lateinit var mask: StandInMask
    private lateinit var hazel: Hazel

    /** The server offers the bundled zip as [version]; the stand-in mask (01.00.00.01) connects. */
    private fun offer(version: String, blocking: Boolean = false, batteryRaw: Int = 200) {
        // The bundled zip is read from assets and handed to `FirmwareServer.withVersion` with the
        // version and blocking flag; the server must exist before its URL can be stored on the
        // next line.
        server = FirmwareServer(FirmwareServer.withVersion(app.assets.open("hazel/hazel.zip").readBytes(), version, blocking))
        // `commit()` writes synchronously, so the server URL is already stored when the activity
        // built next reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("firmware_server", server!!.url).commit()
        mask = StandInMask.install()
        // The battery value is set before `connectHazel`, so it is already in place when the
        // connection is made.
        mask.batteryRaw = batteryRaw
        hazel = StandInMask.connectHazel(mask)
    }

    @After
    fun stop() {
        server?.close()
    }

    /**
     * Up to 1200 rounds of idle, check and 50 ms sleep, which is about a minute. Idling before
     * each check lets main-thread posts run first, and the sleep gives real time to work done off
     * the main thread.
     */
    private fun idleUntil(what: () -> Boolean) {
        repeat(1200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    /**
     * `setup()` runs create, start and resume; the extra idle runs whatever those posted, so the
     * strip's state is settled before the caller asserts.
     */
    private fun dashboard() = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Takes the most recently added AlertDialog fragment; it throws if none is showing.
     */
    private fun DashboardActivity.alert() = supportFragmentManager.fragments.filterIsInstance<AlertDialog>().last()

    private fun dfuStatus(dfu: Dfuactivity) = dfu.findViewById<TextView>(R.id.tvDfuStatus).text.toString()

    @Test
    fun anOfferedUpdateShowsTheStripAndItsReleaseNotes() {
        offer("01.00.00.02")
        val dashboard = dashboard()
        assertEquals(View.VISIBLE, dashboard.llUpdater.visibility)
        assertEquals(app.getString(R.string.firmware_update_available), dashboard.btFirmwareUpdate.text.toString())
        dashboard.ivFirmwareReleaseNote.performClick()
        val notes = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(notes, notes.contains("01.00.00.02"))
    }

    /** The dashboard once its strip's transfer of 01.00.00.02 has reached 100 %. */
    private fun transferred(): DashboardActivity {
        offer("01.00.00.02")
        val dashboard = dashboard()
        dashboard.btFirmwareStartTransfer.performClick()
        // Waits until the upload progress bar reaches 100, which the callers treat as the transfer
        // being done.
        idleUntil { dashboard.pbUploading.progress == 100 }
        return dashboard
    }

    @Test
    fun theTransferRunsTo100PercentThenOffersTheInstall() {
        val dashboard = transferred()
        assertEquals(app.getString(R.string.ready_to_install), dashboard.btFirmwareUpdate.text.toString())
        // A long click on the ready button shows a toast that names the staged version.
        dashboard.btFirmwareUpdate.performLongClick()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("01.00.00.02"))
    }

    @Test
    fun installFromTheCautionDialog_bootloaderAndDfuIgnoringBack_thenSuccessGoesBack() {
        val dashboard = transferred()
        dashboard.btFirmwareUpdate.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The caution dialog is a fragment, so its view is read through `requireView()` after the
        // idle above commits it.
        val caution = dashboard.alert().requireView()
        val name = app.getString(hazel.deviceNameResource)
        assertTrue(caution.findViewById<TextView>(R.id.tvAlertMessage).text.contains(name))
        caution.findViewById<View>(R.id.btAlertPositive).performClick()

        // Robolectric only records the intent the dashboard started, so the DFU activity is built
        // from that intent by hand.
        val dfu = Robolectric.buildActivity(Dfuactivity::class.java, shadowOf(dashboard).nextStartedActivity).setup().get()
        var service: Intent? = null
        // Pops every recorded service start until one targets the DFU service class;
        // `generateSequence` stops at null, and any other services met on the way are consumed and
        // dropped.
        idleUntil { service = generateSequence { shadowOf(app).nextStartedService }
            .firstOrNull { it.component!!.className == RazerDfuService::class.java.name }; service != null }
        assertEquals(hazel.macPlusOne(), service!!.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        assertTrue(service!!.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)!!.endsWith(".zip"))
        assertTrue(mask.inBootloader)
        // During DFU the back press is ignored, so the activity is not finishing.
        dfu.onBackPressed()
        assertFalse(dfu.isFinishing)

        val events = LocalBroadcastManager.getInstance(app)
        // Builds a progress broadcast for the given percent, addressed like the service's own
        // events.
        val progress = { percent: Int -> Intent(DfuBaseService.BROADCAST_PROGRESS)
            .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, hazel.macPlusOne()).putExtra(DfuBaseService.EXTRA_DATA, percent) }
        events.sendBroadcast(progress(40))
        idleUntil { dfu.findViewById<TextView>(R.id.tvDfuPercent).text.toString() == "40%" }
        // The completed-progress constant makes the screen show the success text and then finish.
        events.sendBroadcast(progress(DfuBaseService.PROGRESS_COMPLETED))
        idleUntil { dfu.isFinishing }
        assertEquals(app.getString(R.string.dfu_success), dfuStatus(dfu))
    }

    @Test
    fun underThe75PercentLimitBatteryLowAndNothingStarts_theStagingLimitIs5() {
        offer("01.00.00.02", batteryRaw = 150) // 58 %
        val dfu = Robolectric.buildActivity(Dfuactivity::class.java).setup().get()
        idleUntil { dfuStatus(dfu) == app.getString(R.string.dfu_battery_low) }
        // `peekNextStartedService` returning null shows that no DFU service was started while the
        // battery is too low.
        assertEquals(null, shadowOf(app).peekNextStartedService())
        assertFalse(mask.inBootloader)
        // A freshly recreated DFU activity must reach the same battery-low status.
        val recreated = Robolectric.buildActivity(Dfuactivity::class.java).setup().recreate().get()
        idleUntil { dfuStatus(recreated) == app.getString(R.string.dfu_battery_low) }

        // With "staging" on and the same battery reading, the DFU service does start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("staging", true).commit()
        Robolectric.buildActivity(Dfuactivity::class.java).setup()
        idleUntil { shadowOf(app).peekNextStartedService() != null }
    }

    @Test
    fun aDfuErrorShowsTheErrorAndOffersTheUpdateAgain() {
        offer("01.00.00.02")
        val dfu = Robolectric.buildActivity(Dfuactivity::class.java).setup().get()
        // Waits for the service start, so the error broadcast arrives after the update has begun.
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(DfuBaseService.BROADCAST_ERROR)
            .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, hazel.macPlusOne()).putExtra(DfuBaseService.EXTRA_DATA, 4096))
        idleUntil { dfuStatus(dfu) == app.getString(R.string.dfu_error) }
        // After the error, the update button is shown again so the user can retry.
        assertEquals(View.VISIBLE, dfu.findViewById<View>(R.id.btDfuUpdate).visibility)
    }

    @Test
    fun aBlockingUpdateShowsAnUndismissableDialog_decliningGoesToDeviceSelection() {
        offer("01.00.00.02", blocking = true)
        val dashboard = dashboard()
        val dialog = dashboard.alert()
        // A blocking offer makes the dialog non-cancelable; the only way out is its buttons.
        assertFalse(dialog.isCancelable)
        dialog.requireView().findViewById<View>(R.id.btAlertNegative).performClick()
        // The target is checked by class name string rather than a class reference.
        assertEquals("com.daltanor.audiocompanion.ui.device_selection.DeviceSelectionActivity",
            shadowOf(dashboard).nextStartedActivity.component!!.className)
    }

    @Test
    fun withTheMaskOnTheOfferedVersionNothingIsShown() {
        // When the offered version matches the mask's own, the strip stays hidden.
        offer("01.00.00.01")
        assertEquals(View.GONE, dashboard().llUpdater.visibility)
    }
}
