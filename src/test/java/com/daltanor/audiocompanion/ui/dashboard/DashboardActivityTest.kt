package com.daltanor.audiocompanion.ui.dashboard

import android.content.Intent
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
import com.daltanor.audiocompanion.ui.ui.bottomSheetList.BottomSheetListFragment
import com.daltanor.audiocompanion.utils.TITLE
import com.daltanor.audiocompanion.utils.URL_STRING
import kotlinx.android.synthetic.main.activity_dashboard.ivBatteryCircle
import kotlinx.android.synthetic.main.activity_dashboard.ivHeader
import kotlinx.android.synthetic.main.activity_dashboard.rvHomeOptions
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
        mask.fan = 1
        StandInMask.connectHazel(mask)
        controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
    }

    /** Runs the main looper (and, with [advanceMs], its clock) until condition holds. */
    private fun waitUntil(advanceMs: Long = 0, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail("timed out")
            if (advanceMs > 0) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(advanceMs))
            else shadowOf(getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The option row titled title, laid out; null while there is none. */
    private fun row(title: String): View? {
        val list: RecyclerView = dashboard.rvHomeOptions
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2400)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tvOptionTitle)?.text == title }
    }

    private fun description(row: View?) = row?.findViewById<TextView>(R.id.tvOptionDescription)?.text?.toString()
    private fun switchOf(row: View) = row.findViewById<RazerSwitch>(R.id.switchRight)
    private fun nextStarted(): Intent? = shadowOf(dashboard).nextStartedActivity
    private fun string(id: Int) = dashboard.getString(id)

    @Test
    fun batteryRingShowsTheMasksLevelAndCharging() {
        val level = { dashboard.ivBatteryCircle!!.findViewById<TextView>(R.id.tvBatteryLevel).text.toString() }
        waitUntil { level() == "78%" } // raw 200 of 255
        mask.batteryEvent(128)
        waitUntil { level() == "50%" }
        mask.chargingEvent(true)
        waitUntil { dashboard.ivBatteryCircle!!.findViewById<CircularProgressIndicator>(R.id.batteryProgress).isIndeterminate }
    }

    @Test
    fun buyFiltersOpensTheShop() {
        val filters = string(R.string.buy_filters)
        waitUntil { row(filters) != null }
        row(filters)!!.performClick()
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
        repeat(11) { dashboard.ivHeader.performClick() }
        waitUntil(advanceMs = 1000) { nextStarted()?.component?.className == DeviceSelectionActivity::class.java.name }
        assertEquals(!staging, prefs.getBoolean("staging", false))
        assertTrue(dashboard.isFinishing)
    }

    @Test
    fun killBroadcastClosesAndDisconnectReconnects() {
        mask.disconnect()
        waitUntil(advanceMs = 500) { shadowOf(dashboard).peekNextStartedActivity() != null }
        val reconnect = nextStarted()!!
        assertEquals(ReconnectActivity::class.java.name, reconnect.component!!.className)
        assertTrue(reconnect.hasExtra("fromDisconnect"))

        dashboard.sendBroadcast(Intent("com.daltanor.audio.killdashaboard"))
        waitUntil { dashboard.isFinishing }
    }
}
