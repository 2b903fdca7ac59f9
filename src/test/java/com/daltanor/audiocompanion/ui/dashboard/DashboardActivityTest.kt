/*
 * Tests the dashboard's rows, battery ring, prompts and navigation against the mask, which starts
 * at fan speed 1 and is connected before each test's dashboard is built. Changes are checked in
 * both directions. Toggles and sheet taps must show up in the mask's fan and effect state, and
 * events the mask pushes must show up on the rows. All waiting goes through waitUntil, which
 * advances the main looper's virtual clock and sleeps in real time until the condition holds or 60
 * s have passed.
 */
package com.daltanor.audiocompanion.ui.dashboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.os.Looper.getMainLooper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.standin.StandInMask
import com.daltanor.audiocompanion.ui.device_selection.DeviceSelectionActivity
import com.daltanor.audiocompanion.ui.help.WebActivity
import com.daltanor.audiocompanion.ui.scan_connect_pair.ReconnectActivity
import com.daltanor.audiocompanion.ui.settings.SettingsActivity
import com.daltanor.audiocompanion.ui.ui.RazerSwitch
import com.daltanor.audiocompanion.ui.dashboard.FragmentNotificationsActivate
import com.daltanor.audiocompanion.utils.TITLE
import com.daltanor.audiocompanion.utils.URL_STRING
import kotlinx.android.synthetic.main.activity_dashboard.ivBatteryCircle
import kotlinx.android.synthetic.main.activity_dashboard.ivHeader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The dashboard started as the app starts it, with the stand-in mask connected.
 */
@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    private lateinit var mask: StandInMask
    private lateinit var controller: ActivityController<DashboardActivity>
    private val dashboard get() = controller.get()

    @Before
    fun connectMaskAndStart() {
        mask = StandInMask.install()
        // Fan speed 1 is what the row shows as low.
        mask.fan = 1
        StandInMask.connectHazel(mask)
        controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
    }

    /** Runs the main looper and its clock (dialogs attach and animations end on it) until condition holds. */
    private fun waitUntil(advanceMs: Long = 20, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail("timed out")
            // Callers pass a larger advanceMs where the thing they wait for lies further ahead on
            // the virtual clock.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(advanceMs))
            // The real sleep lets work off the main thread make progress between passes.
            Thread.sleep(20)
        }
    }

    private fun row(title: String) = dashboard.optionRow(title)
    private fun description(row: View?) = row?.findViewById<TextView>(R.id.tvOptionDescription)?.text?.toString()
    /** The row's switch, after the pause a person leaves between two toggles (quicker ones are dropped). */
    private fun switchOf(row: View) = row.findViewById<RazerSwitch>(R.id.switchRight).also { Thread.sleep(150) }
    /**
     * Consumes the intent, so each started activity is returned only once.
     */
    private fun nextStarted(): Intent? = shadowOf(dashboard).nextStartedActivity
    private fun string(id: Int) = dashboard.getString(id)

    @Test
    fun batteryRingShowsTheMasksLevelAndCharging() {
        val level = { dashboard.ivBatteryCircle!!.findViewById<TextView>(R.id.tvBatteryLevel).text.toString() }
        waitUntil { level() == "78%" } // raw 200 of 255
        mask.batteryEvent(128)
        // 128 of 255 is 50.2 %, shown as 50%.
        waitUntil { level() == "50%" }
        mask.chargingEvent(true)
        // While the mask is charging, the ring's progress turns indeterminate instead of showing a
        // level.
        waitUntil { dashboard.ivBatteryCircle!!.findViewById<CircularProgressIndicator>(R.id.batteryProgress).isIndeterminate }
    }

    /** The rows of the open fan speed sheet, laid out: title to selected. */
    private fun sheetRows(): Map<String, Boolean>? {
        // Null when no sheet has been opened or the sheet is no longer visible.
        val sheet = dashboard.fanSettingsPresenter.lastBottomSheet?.takeIf { it.isVisible } ?: return null
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.rvBottomSheet)
        // A fixed 1080 × 1200 measure and layout make the RecyclerView create its child rows, so
        // that childCount covers them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1200)
        // Maps each row's title to whether its selected icon is visible.
        return (0 until list.childCount).map { list.getChildAt(it) }.associate {
            it.findViewById<TextView>(R.id.tvSettingsTitle).text.toString() to
                (it.findViewById<View>(R.id.ivSelectedIcon).visibility == View.VISIBLE)
        }
    }

    @Test
    fun fanRowSwitchSpeedSheetAndTheMasksOwnChange() {
        val fan = string(R.string.fan_speed)
        val low = string(R.string.fan_speed_low)
        val high = string(R.string.fan_speed_high)
        waitUntil { description(row(fan)) == low }
        switchOf(row(fan)!!).isChecked = false
        // Switching off sends speed 0, and the row reads off.
        waitUntil { mask.fan == 0 && description(row(fan)) == string(R.string.fan_speed_off) }
        switchOf(row(fan)!!).isChecked = true
        // Switching back on restores speed 1, shown as low.
        waitUntil { mask.fan == 1 && description(row(fan)) == low }

        row(fan)!!.performClick()
        // The sheet lists high first and then low, with low marked as selected.
        waitUntil(advanceMs = 100) { sheetRows() == mapOf(high to false, low to true) }
        val list = dashboard.fanSettingsPresenter.lastBottomSheet!!.requireView().findViewById<RecyclerView>(R.id.rvBottomSheet)
        // Child 0 is the high row, so this click sets speed 2.
        list.getChildAt(0).performClick()
        waitUntil { mask.fan == 2 && description(row(fan)) == high && sheetRows() == mapOf(high to true, low to false) }

        // A change made on the mask's side updates both the row and the open sheet.
        mask.fanEvent(1)
        waitUntil { description(row(fan)) == low && sheetRows() == mapOf(high to false, low to true) }

        // a paused dashboard stops listening; resuming reads the mask again
        controller.pause()
        mask.fanEvent(2)
        // Half a second passes with the dashboard paused, and the row must still read low.
        val settled = System.currentTimeMillis() + 500
        waitUntil { System.currentTimeMillis() > settled }
        assertEquals(low, description(row(fan)))
        RazerDeviceManager.getInstance().primary.lastFanSpeedUpdate = 0 // a later resume: no cached speed
        controller.resume()
        // Resuming reads the mask's speed 2 again, shown as high.
        waitUntil { description(row(fan)) == high }
    }

    @Test
    fun lightingRowsShowEachZoneAndTheirSwitchesTurnItOffAndBack() {
        val internal = string(R.string.zone_name_internal)
        val external = string(R.string.zone_name_external)
        // The mask starts with Spectrum on the internal zone and Wave on the external one.
        waitUntil { description(row(internal)) == string(R.string.effect_spectrum) && description(row(external)) == string(R.string.effect_wave) }
        switchOf(row(external)!!).isChecked = false
        // Switching off sets type byte 0 in zone 5's effect bytes, and the row reads off.
        waitUntil { mask.effects[5]!![0] == 0.toByte() && description(row(external)) == string(R.string.effect_off) }
        assertFalse(switchOf(row(external)!!).isChecked)
        switchOf(row(external)!!).isChecked = true
        // Switching on restores Wave (type byte 4), while zone 1 keeps Spectrum (type 3).
        waitUntil { mask.effects[5]!![0] == 4.toByte() && description(row(external)) == string(R.string.effect_wave) }
        assertEquals(3.toByte(), mask.effects[1]!![0])
    }

    @Test
    fun notificationPromptShowsOnceAndItsButtonsAct() {
        // the prompts of dashboards started before (2 s after their start) have had their turn
        val settled = System.currentTimeMillis() + 2500
        waitUntil { System.currentTimeMillis() > settled }
        // Marks the device as not yet asked, so a newly started dashboard shows the prompt.
        RazerDeviceManager.getInstance().primary.notaskedForNotification = true
        val launched = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val prompt = { launched.supportFragmentManager.findFragmentByTag("notif") as FragmentNotificationsActivate? }
        waitUntil { prompt()?.isVisible == true }
        // Showing the prompt clears the flag, which keeps it from showing a second time.
        assertFalse(RazerDeviceManager.getInstance().primary.notaskedForNotification)
        prompt()!!.requireView().findViewById<View>(R.id.btNotifSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(launched).nextStartedActivity.component!!.className)

        // forceSHow shows the prompt again even though the flag has been cleared.
        launched.notificationAlertPresenter.checkIfneedToAsk(forceSHow = true)
        waitUntil { prompt()?.isVisible == true }
        prompt()!!.requireView().findViewById<View>(R.id.btActivate).performClick()
        val request = shadowOf(launched).nextStartedActivityForResult
        // The activate button asks the system to exempt the app from battery optimizations.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.action)
        // The shadow reports the exemption as granted before the result arrives.
        shadowOf(launched.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations(launched.packageName, true)
        shadowOf(launched).receiveResult(request.intent, Activity.RESULT_OK, null)
        // An OK result with the exemption granted closes the prompt and enables the battery
        // notification preference.
        waitUntil { prompt() == null }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(launched).getBoolean("battery_notif_enabled", false))
    }

    @Test
    fun buyFiltersOpensTheShop() {
        val filters = string(R.string.buy_filters)
        waitUntil { row(filters) != null }
        row(filters)!!.performClick()
        // The row opens WebActivity, passing the shop address and the row's title as extras.
        val intent = nextStarted()!!
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        assertEquals("https://rzr.to/zephyr-filters", intent.getStringExtra(URL_STRING))
        assertEquals(filters, intent.getStringExtra(TITLE))
    }

    @Test
    fun menuOpensSettingsAndHeaderTapsFlipStaging() {
        shadowOf(dashboard).clickMenuItem(R.id.menu_settings)
        assertEquals(SettingsActivity::class.java.name, nextStarted()!!.component!!.className)

        val prefs = PreferenceManager.getDefaultSharedPreferences(dashboard)
        val staging = prefs.getBoolean("staging", false)
        // Eleven header taps flip the staging preference, start DeviceSelectionActivity and finish
        // the dashboard.
        repeat(11) { dashboard.ivHeader.performClick() }
        waitUntil(advanceMs = 1000) { nextStarted()?.component?.className == DeviceSelectionActivity::class.java.name }
        assertEquals(!staging, prefs.getBoolean("staging", false))
        assertTrue(dashboard.isFinishing)
    }

    @Test
    fun killBroadcastClosesAndDisconnectReconnects() {
        // A disconnect on the mask's side makes the dashboard start ReconnectActivity with the
        // fromDisconnect extra.
        mask.disconnect()
        waitUntil(advanceMs = 500) { shadowOf(dashboard).peekNextStartedActivity() != null }
        val reconnect = nextStarted()!!
        assertEquals(ReconnectActivity::class.java.name, reconnect.component!!.className)
        assertTrue(reconnect.hasExtra("fromDisconnect"))

        // The kill broadcast finishes the dashboard.
        dashboard.sendBroadcast(Intent("com.daltanor.audio.killdashaboard"))
        waitUntil { dashboard.isFinishing }
    }
}
