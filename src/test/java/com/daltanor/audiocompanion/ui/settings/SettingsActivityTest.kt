/*
 * Robolectric tests of SettingsActivity's rows and the screens they open, with and without a
 * connected mask. `start` builds the activity and idles; `titles` reads row titles from the
 * SettingsFragment's adapter, and `row` scrolls a row into view and returns its bound item view.
 * `click` first moves the clock two seconds to get past the click guard. The "staging" preference
 * decides whether the Factory Reset row is listed, and it is read when the activity starts, so
 * tests change it before calling `start`. Asynchronous effects on the mask are awaited with
 * `waitUntil`, a 5-second real-time poll.
 */
package com.daltanor.audiocompanion.ui.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.daltanor.audiocompanion.AudioApplication
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.customviews.AlertDialog
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.AutoPauseSettings
import com.daltanor.audiocompanion.model.RangeBoosterSettings
import com.daltanor.audiocompanion.model.devices.Hazel
import com.daltanor.audiocompanion.standin.StandInMask
import com.daltanor.audiocompanion.ui.dashboard.FragmentNotificationsActivate
import com.daltanor.audiocompanion.ui.device_selection.DeviceSelectionActivity
import com.daltanor.audiocompanion.ui.feedback.PrimerCSFeedbackActivity
import com.daltanor.audiocompanion.ui.help.PDFViewActivity
import com.daltanor.audiocompanion.ui.help.WebActivity
import com.daltanor.audiocompanion.ui.switchlist.SwitchListActivity
import com.daltanor.audiocompanion.ui.ui.RazerSwitch
import com.daltanor.audiocompanion.utils.TITLE
import com.daltanor.audiocompanion.utils.URL_STRING
import com.google.android.material.textview.MaterialTextView
import com.tallavik.android.ui.activity.CuxPrimerCSFeedbackActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Issue 9: the settings screen and what it opens, with the stand-in mask. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * A getter, so each use fetches the current application.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles the main looper and sleeps 20 ms between checks, so both posted tasks and other
     * threads can advance until the deadline.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail("timed out")
            idle()
            Thread.sleep(20)
        }
    }

    private fun start(): SettingsActivity {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Runs posted tasks from setup so the settings list is filled before titles are read.
        idle()
        return activity
    }

    private fun fragment(activity: SettingsActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.container) as SettingsFragment

    /**
     * Reads the adapter's items, not views, so rows that are scrolled off screen are included.
     */
    private fun titles(activity: SettingsActivity) = fragment(activity).adapter.items.map { it.settingsTitle }

    /** The row with this title, scrolled into view. */
    private fun row(activity: SettingsActivity, title: Int): View {
        // 0 stands for the Factory Reset row, which this helper matches by literal text because it
        // has no string resource id for it.
        val text = if (title == 0) "Factory Reset" else activity.getString(title)
        val index = titles(activity).indexOf(text)
        // The failure message lists the titles that are present, to show what was found instead.
        assertTrue("no row $text in ${titles(activity)}", index >= 0)
        val list = activity.findViewById<RecyclerView>(R.id.rvSettings)
        // Scrolling and idling make the holder bound; without them
        // `findViewHolderForAdapterPosition` can return null and `!!` throws.
        list.scrollToPosition(index)
        idle()
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    /** Clicks once the single-click guard's interval has passed. */
    private fun click(view: View) {
        // Moving the clock by two seconds clears the click guard's interval since the previous
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        view.performClick()
        idle()
    }

    /**
     * Each call pops the next recorded start, so two reads in a row return different intents.
     */
    private fun nextStarted(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun listsTheRowsOfTheConnectedMask() {
        StandInMask.connectHazel()
        // Staging is turned on before `start`, so the Factory Reset row is listed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("staging", true).commit()
        val activity = start()
        val expected = listOf(
            R.string.feedback, R.string.customer_support, R.string.about, R.string.firmware_version,
            R.string.master_guide, R.string.faq, R.string.device_connected, R.string.notification, R.string.devices
        ).map { activity.getString(it) } + "Factory Reset"
        // Both lists are sorted before comparing, so row order is not checked but every title and
        // its count is.
        assertEquals(expected.sorted(), titles(activity).sorted())
        val firmware = row(activity, R.string.firmware_version)
        assertEquals("1.0.0.1", firmware.findViewById<MaterialTextView>(R.id.tvSettingsSubTitle).text.toString())

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("staging", false).commit()
        // With staging off, a newly started activity leaves out Factory Reset.
        assertFalse(titles(start()).contains("Factory Reset"))
    }

    @Test
    fun aboutShowsTheAppVersion() {
        val activity = start()
        click(row(activity, R.string.about))
        val intent = nextStarted(activity)
        assertEquals(AboutActivity::class.java.name, intent.component!!.className)
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        assertEquals("Version 1.0.0", about.findViewById<MaterialTextView>(R.id.tvAboutVersion).text.toString())
    }

    @Test
    fun faqAndMasterGuideOpenTheDevicesAddresses() {
        val hazel = StandInMask.connectHazel()
        val activity = start()
        click(row(activity, R.string.faq))
        val faq = nextStarted(activity)
        assertEquals(WebActivity::class.java.name, faq.component!!.className)
        // The FAQ address comes from the connected device's `faqUrl`, and the row's title is
        // passed on as well.
        assertEquals(hazel.faqUrl, faq.getStringExtra(URL_STRING))
        assertEquals(activity.getString(R.string.faq), faq.getStringExtra(TITLE))

        // the hazel has no guide address: the guide screen says so
        click(row(activity, R.string.master_guide))
        val guide = nextStarted(activity)
        assertEquals(PDFViewActivity::class.java.name, guide.component!!.className)
        assertNull(guide.getStringExtra(URL_STRING))
        val pdf = Robolectric.buildActivity(PDFViewActivity::class.java, guide).setup().get()
        assertEquals(View.VISIBLE, pdf.findViewById<View>(R.id.tvPdfMessage).visibility)
    }

    @Test
    fun forgetDeviceAfterConfirming() {
        StandInMask.connectHazel()
        // Notifications are enabled first so the test can show that forgetting the device turns
        // them off.
        AudioApplication.enableNotif(app)
        val activity = start()
        click(row(activity, R.string.device_connected))
        // The confirmation dialog lives in the fragment's child fragment manager; `single()` also
        // checks that exactly one is showing.
        val dialog = fragment(activity).childFragmentManager.fragments.filterIsInstance<AlertDialog>().single()
        dialog.requireView().findViewById<View>(R.id.btAlertPositive).performClick()
        idle()
        // Confirming sends the broadcast with the asserted action, empties the stored devices,
        // disables notifications and opens device selection.
        assertTrue(shadowOf(activity.application).broadcastIntents.any { it.action == "com.daltanor.audio.killdashaboard" })
        assertTrue(RazerDeviceManager.getInstance().allAudioDevices.isEmpty())
        assertFalse(AudioApplication.isNotifEnabled(app))
        assertEquals(DeviceSelectionActivity::class.java.name, nextStarted(activity).component!!.className)
    }

    @Test
    fun factoryResetReachesTheMask() {
        val mask = StandInMask.install()
        // Connecting through this mask instance lets the test read its `factoryResets` counter.
        StandInMask.connectHazel(mask)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("staging", true).commit()
        val activity = start()
        click(row(activity, 0))
        // The reset reaches the mask asynchronously, so the test polls until exactly one has been
        // counted.
        waitUntil { mask.factoryResets == 1 }
    }

    @Test
    fun notificationRowOpensThePromptAndGoesOnceEnabled() {
        StandInMask.connectHazel()
        // Battery optimizations are already being ignored before the screen starts, so activating
        // notifications takes no further step.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val activity = start()
        click(row(activity, R.string.notification))
        // The prompt is added to the activity's fragment manager, not the settings fragment's
        // child manager.
        val prompt = activity.supportFragmentManager.fragments.filterIsInstance<FragmentNotificationsActivate>().single()
        prompt.requireView().findViewById<View>(R.id.btActivate).performClick()
        idle()
        assertTrue(AudioApplication.isNotifEnabled(app))
        // Once notifications are enabled, the Notification row is removed from the list.
        assertFalse(titles(activity).contains(activity.getString(R.string.notification)))
    }

    @Test
    fun feedbackOpensTheFormWhichReturnsSent() {
        StandInMask.connectHazel()
        val activity = start()
        click(row(activity, R.string.feedback))
        val intent = nextStarted(activity)
        assertEquals(CuxPrimerCSFeedbackActivity::class.java.name, intent.component!!.className)
        // The form is opened with the connected device's id, in feedback mode rather than customer
        // support, and with the product list shown.
        assertEquals("9001000", intent.getStringExtra("deviceId"))
        assertFalse(intent.getBooleanExtra("isCustomerSupport", true))
        assertEquals("9001000", JSONArray(intent.getStringExtra("knownProducts")).getJSONObject(0).getString("device_id"))
        assertTrue(intent.getBooleanExtra("showList", false))

        val form = Robolectric.buildActivity(CuxPrimerCSFeedbackActivity::class.java, intent).setup().get()
        val products = form.findViewById<ListView>(R.id.lvCuxProducts)
        val hazelName = activity.getString(R.string.device_name_hazel)
        // The list's checked product starts with the hazel's display name.
        assertTrue((products.adapter.getItem(products.checkedItemPosition) as String).startsWith(hazelName))
        form.findViewById<EditText>(R.id.etCuxMessage).setText("The fan is loud")
        form.findViewById<View>(R.id.btCuxSend).performClick()
        // Sending returns RESULT_OK with `isCSFeedbackSent` set in the result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        assertTrue(shadowOf(form).resultIntent.getBooleanExtra("isCSFeedbackSent", false))

        // the primer screen hands the same extras on
        val primer = Robolectric.buildActivity(PrimerCSFeedbackActivity::class.java, intent).setup().get()
        val forwarded = nextStarted(primer)
        assertEquals(CuxPrimerCSFeedbackActivity::class.java.name, forwarded.component!!.className)
        assertEquals(intent.getStringExtra("products"), forwarded.getStringExtra("products"))
        // With showList set, the primer forwards straight to the form and finishes without showing
        // itself.
        assertTrue(primer.isFinishing)
        // without showList the primer shows, and Next opens the form without the list
        val shown = Robolectric.buildActivity(PrimerCSFeedbackActivity::class.java, Intent(intent).apply { removeExtra("showList") }).setup().get()
        assertFalse(shown.isFinishing)
        shown.findViewById<View>(R.id.btFeedbackNext).performClick()
        // The default here is true, so the assertion passes only if the forwarded intent carries
        // showList explicitly set to false.
        assertFalse(nextStarted(shown).getBooleanExtra("showList", true))
    }

    @Test
    fun deviceOptionsShowOnlyWhenOfferedAndChangeTheDevice() {
        val mask = StandInMask.install()
        val hazel = StandInMask.connectHazel(mask)
        val options = listOf(R.string.auto_pause, R.string.compatibility_mode, R.string.auto_shutoff,
            R.string.prompt_language, R.string.tutorial, R.string.earbud_fitting_test)
        val plain = start()
        // With nothing offered by the device, none of the option rows are listed.
        assertTrue(options.none { titles(plain).contains(plain.getString(it)) })

        // Setting the supported values after the first start needs a new activity for the row to
        // appear.
        hazel.supportedAutoPauseSettings = AutoPauseSettings.values().toList()
        val activity = start()
        // Records how many commands the mask had received, then waits for the toggle to send at
        // least one more.
        val sent = mask.received.size
        row(activity, R.string.auto_pause).findViewById<RazerSwitch>(R.id.switchRight).performClick()
        waitUntil { mask.received.size > sent }

        hazel.supportedRangeBoosterSettings = RangeBoosterSettings.values().toList()
        val withCompatibility = start()
        // The compatibility row can appear after `start` returns, so the test waits for it before
        // scrolling to it.
        waitUntil { titles(withCompatibility).contains(withCompatibility.getString(R.string.compatibility_mode)) }
        click(row(withCompatibility, R.string.compatibility_mode))
        // The opened page's URL carries the query fragment asserted here.
        assertTrue(nextStarted(withCompatibility).getStringExtra(URL_STRING)!!.contains("?type=hhtw_cm&locale="))
    }

    @Test
    fun withoutAnActiveDeviceTheGenericFaqIsUsed() {
        val activity = start()
        // With no active device, there is no firmware row and the FAQ opens the generic address
        // asserted below.
        assertFalse(titles(activity).contains(activity.getString(R.string.firmware_version)))
        click(row(activity, R.string.faq))
        assertEquals("https://support.vendor.example/wearables/earbuds", nextStarted(activity).getStringExtra(URL_STRING))
    }

    @Test
    fun connectedDevicesRowOpensTheDeviceList() {
        StandInMask.connectHazel()
        val activity = start()
        click(row(activity, R.string.devices))
        // The Devices row opens SwitchListActivity.
        assertEquals(SwitchListActivity::class.java.name, nextStarted(activity).component!!.className)
    }
}
