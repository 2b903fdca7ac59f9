/*
 * Shows the settings list in a RecyclerView and turns taps and toggles into analytics events,
 * activity launches or calls to the host activity. setDummyOptions first builds the adapter with
 * the fixed rows. onViewCreated then observes the activity-scoped SettingsViewModel, and each
 * LiveData emission adds, updates or removes one row by its id. Taps go through itemClick and
 * toggles through itemToggle, which either start an activity with URL and title extras or call the
 * SettingsFragmentListener the host must implement. A broadcast receiver and onResume both prune
 * the notification row, and the feedback screens receive device lists serialized to JSON with
 * Gson.
 */
package com.daltanor.audiocompanion.ui.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Point
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.daltanor.audio.kitty.presentation.adapter.SettingsAdapter
import com.daltanor.audiocompanion.AudioApplication
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.customviews.AlertDialog
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.SettingsData
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.audiocompanion.ui.device_selection.DeviceSelectionActivity
import com.daltanor.audiocompanion.ui.help.PDFViewActivity
import com.daltanor.audiocompanion.ui.help.WebActivity
import com.daltanor.audiocompanion.utils.C
import com.daltanor.audiocompanion.utils.SETTINGS_ABOUT
import com.daltanor.audiocompanion.utils.SETTINGS_AUTOPAUSE
import com.daltanor.audiocompanion.utils.SETTINGS_CONNECTED_DEVICES
import com.daltanor.audiocompanion.utils.SETTINGS_CS
import com.daltanor.audiocompanion.utils.SETTINGS_FACT_RESET
import com.daltanor.audiocompanion.utils.SETTINGS_FAQ
import com.daltanor.audiocompanion.utils.SETTINGS_FEEDBACK
import com.daltanor.audiocompanion.utils.SETTINGS_FIRMWARE
import com.daltanor.audiocompanion.utils.SETTINGS_FIT_TEST
import com.daltanor.audiocompanion.utils.SETTINGS_FORGET_DEVICE
import com.daltanor.audiocompanion.utils.SETTINGS_LANGAUGE
import com.daltanor.audiocompanion.utils.SETTINGS_MASTER
import com.daltanor.audiocompanion.utils.SETTINGS_NOTIF
import com.daltanor.audiocompanion.utils.SETTINGS_RANGE_BOOSTER
import com.daltanor.audiocompanion.utils.SETTINGS_TIMEOUT
import com.daltanor.audiocompanion.utils.SETTINGS_TUTORIAL
import com.daltanor.audiocompanion.utils.SortSettings
import com.daltanor.audiocompanion.utils.TITLE
import com.daltanor.audiocompanion.utils.URL_STRING
import com.tallavik.android.ui.activity.CuxPrimerCSFeedbackActivity

import java.util.Collections
import java.util.Locale

class SettingsFragment : Fragment() {
    /**
     * Assigned in onViewCreated after the adapter exists; itemClick, getDeviceId and the observers
     * read it, so none of them may run before onViewCreated.
     */
    private lateinit var viewModel: SettingsViewModel
    /**
     * Created in setDummyOptions, and every observer, refreshNotifSection and the receiver depend
     * on it; touching it before onViewCreated throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: SettingsAdapter
    /**
     * Set from the host context in onAttach and cleared in onDestroyView, so every call through it
     * uses a safe call and quietly does nothing once the view is gone.
     */
    private var settingsFragmentListener: SettingsFragmentListener? = null

    /**
     * Any broadcast with the "refresh_notif" action re-runs refreshNotifSection, which can only
     * remove the notification row, never add it.
     */
    var refresh: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshNotifSection()
        }
    }

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host context must implement SettingsFragmentListener; a cast to the nullable type
        // still throws ClassCastException for a non-null context of another type.
        settingsFragmentListener = context as SettingsFragmentListener?
    }

    override fun onDestroyView() {
        super.onDestroyView()

        settingsFragmentListener = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.settings_fragment, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Balances the registerReceiver call in onViewCreated.
        requireContext().unregisterReceiver(refresh)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must come first: it creates the adapter that the receiver and every observer below use,
        // and requireView is valid here because the view already exists.
        setDummyOptions()

        // Registered only after the adapter exists, since a broadcast leads straight into
        // adapter.removeItem.
        requireContext().registerReceiver(refresh, IntentFilter("refresh_notif"))

        val screenSize = Point()

        requireActivity().windowManager.defaultDisplay.getRealSize(screenSize)

        // Uses the physical display height in pixels: a 1080x1920 screen gives y = 1920 and the
        // settings layout loses its padding, while a 1440x2560 screen keeps it.
        if (screenSize.y <= 1920) {
            requireView().findViewById<ConstraintLayout>(R.id.settings).setPadding(0, 0, 0, 0)
        }

        // Scoped to the activity, so the same SettingsViewModel instance, and its LiveData values,
        // are shared with the host and anything else using that activity as owner.
        viewModel = ViewModelProvider(activity as AppCompatActivity).get(SettingsViewModel::class.java)

        // The firmware row appears only for a non-empty version; a null or empty emission leaves
        // any existing row as it is.
        viewModel.versionLive.observe(requireActivity()) {
            if (!TextUtils.isEmpty(it)) {
                val title = getString(R.string.firmware_version)
                val value = SpannableString(it)
                val data = SettingsData(id = SETTINGS_FIRMWARE, title = title, value = value)

                adapter.addOrudpate(data)
            }
        }

        // Every emission, null included, adds or updates the master guide row; the URL itself is
        // read from masterGuideUrl only when the row is tapped.
        viewModel.masterGuideUrl.observe(requireActivity()) {

            val title = getString(R.string.master_guide)
            val value = SpannableString("")
            val data = SettingsData(id = SETTINGS_MASTER, title = title, value = value)
            adapter.addOrudpate(data)
        }

        // Null or empty removes the FAQ row, any other value adds it, so this row follows the URL;
        // the noActiveDevice observer relies on this by writing a URL into faqUrl.
        viewModel.faqUrl.observe(requireActivity()) {
            if (TextUtils.isEmpty(it)) {
                adapter.removeItem(SETTINGS_FAQ)
            } else {
                val title = getString(R.string.faq)
                val value = SpannableString("")
                val data =
                    SettingsData(id = SETTINGS_FAQ, title = title, value = value)
                adapter.addOrudpate(data)
            }
        }

        viewModel.hasPaired.observe(requireActivity()) {

        }

        // The forget-device row exists exactly while hasPaired is true; hideValue keeps its value
        // text hidden.
        viewModel.hasPaired.observe(requireActivity()) { hasPaired ->

            val title = getString(R.string.device_connected)
            val data = SettingsData(id = SETTINGS_FORGET_DEVICE, title = title, hideValue = true)
            if (hasPaired) {
                adapter.addOrudpate(data)
            } else {
                adapter.removeItem(SETTINGS_FORGET_DEVICE)
            }
        }

        // The displayed value is the string resource named by the first element of the emitted
        // pair; null emissions are ignored.
        viewModel.languageSettings.observe(requireActivity()) {
            if (it != null) {

                val title = getString(R.string.prompt_language)
                val value = SpannableString(getString(it.first.resourceName))
                val data = SettingsData(id = SETTINGS_LANGAUGE, title = title, value = value)
                adapter.addOrudpate(data)
            }
        }

        viewModel.rangeBoosterSettings.observe(requireActivity()) {
            if (it != null) {

                val description = SpannableString(getString(R.string.when_should_i_turn_this_on))

                // Underlines the whole description, from index 0 to its length.
                description.setSpan(UnderlineSpan(), 0, description.length, 0)

                val title = getString(R.string.compatibility_mode)
                val value = SpannableString("")
                // The switch is shown inverted from the stored value: first.value 0 gives a switch
                // that is on, 1 gives off; itemToggle inverts the switch state back before passing
                // it on.
                val toggleOn = it.first.value == 0
                val data = SettingsData(
                    id = SETTINGS_RANGE_BOOSTER,
                    title = title,
                    value = value,
                    description = description,
                    hasToggle = true,
                    toggleOn = toggleOn
                )

                adapter.addOrudpate(data)
            }
        }

        // Any non-null value adds the row; the same value is later used as a class name when the
        // row is tapped.
        viewModel.tutorialScreen.observe(requireActivity()) { tutorialScreen ->

            if (tutorialScreen != null) {
                val title = getString(R.string.tutorial)
                val value = SpannableString("")
                val data = SettingsData(id = SETTINGS_TUTORIAL, title = title, value = value)
                adapter.addOrudpate(data)
            }
        }

        // Any non-null value, false included, adds the fitting test row.
        viewModel.hasFitTest.observe(requireActivity()) { hasFitTest ->

            if (hasFitTest != null) {
                val title = getString(R.string.earbud_fitting_test)
                val value = SpannableString("")
                val data = SettingsData(id = SETTINGS_FIT_TEST, title = title, value = value)
                adapter.addOrudpate(data)
            }
        }

        viewModel.autoPauseOn.observe(requireActivity()) { autoPauseOn ->

            if (autoPauseOn != null) {
                // Null when there is no listener or no device, which falls through to the headset
                // message below.
                val productType = settingsFragmentListener?.getDevice()?.productType

                // product type 7 is the earbud variant
                var description =
                    if (productType == 7.toByte()) {
                        getString(R.string.auto_pause_earbud_msg)
                    } else {
                        getString(R.string.auto_pause_headset_msg)
                    }

                // Falls back to the headset text when the chosen string resolves to an empty
                // string.
                if (description.isEmpty()) description = getString(R.string.auto_pause_headset_msg)

                val title = getString(R.string.auto_pause)
                val valueSpan = SpannableString("")
                val descriptionSpan = SpannableString(description)

                val data = SettingsData(
                    id = SETTINGS_AUTOPAUSE,
                    title = title,
                    description = descriptionSpan,
                    value = valueSpan,
                    hasToggle = true,
                    toggleOn = autoPauseOn
                )

                adapter.addOrudpate(data)
            }
        }

        // Reads the emission's first element unguarded, so this observer expects a non-null pair;
        // the row carries the chosen timeout name as its description.
        viewModel.sleepTimeout.observe(requireActivity()) {

            val title = getString(R.string.auto_shutoff)
            val value = SpannableString("")
            val description = SpannableString(getString(it.first.resourceName))
            val data = SettingsData(id = SETTINGS_TIMEOUT, title = title, value = value, description = description)
            adapter.addOrudpate(data)
        }

        // With no active device, device-specific rows are removed and faqUrl is set to a general
        // support address, which makes the faqUrl observer re-add the FAQ row pointing there; a
        // false emission changes nothing.
        viewModel.noActiveDevice.observe(requireActivity()) {
            if (it) {
                viewModel.faqUrl.value = "https://support.vendor.example/wearables/earbuds"
                adapter.removeItem(SETTINGS_AUTOPAUSE)
                adapter.removeItem(SETTINGS_RANGE_BOOSTER)
                adapter.removeItem(SETTINGS_TIMEOUT)
                adapter.removeItem(SETTINGS_FIT_TEST)
                adapter.removeItem(SETTINGS_TUTORIAL)
                adapter.removeItem(SETTINGS_FIRMWARE)
                adapter.removeItem(SETTINGS_MASTER)
                adapter.removeItem(SETTINGS_LANGAUGE)
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Builds the rows that need no device data, sorts them, and wires the RecyclerView, divider,
     * adapter and its click and toggle callbacks; rows from the observers are added later through
     * the adapter.
     */
    private fun setDummyOptions() {

        val title = getString(R.string.feedback)
        val feedbackSetting = SettingsData(id = SETTINGS_FEEDBACK, title = title)

        val customerTitle = getString(R.string.customer_support)
        val customerSetting = SettingsData(id = SETTINGS_CS, title = customerTitle)

        val aboutTitle = getString(R.string.about)
        val aboutData = SettingsData(id = SETTINGS_ABOUT, title = aboutTitle)

        val settings = arrayListOf<SettingsData>(feedbackSetting, customerSetting, aboutData)

        // The Devices row needs a listener that returns a non-empty list; a null listener or an
        // empty list adds nothing.
        if (settingsFragmentListener?.onGetKnownDevices()?.isNotEmpty() == true) {
            settings.add(SettingsData(id = SETTINGS_CONNECTED_DEVICES, title = getString(R.string.devices)))
        }

        val notifEnabled = AudioApplication.isNotifEnabled(requireActivity())
        // The notification row is only added while a device is connected and app notifications are
        // off; refreshNotifSection removes it once either condition stops holding.
        if (RazerDeviceManager.getInstance().isConnected()
            && !notifEnabled
        ) {
            val title = getString(R.string.notification)
            val notifSetting = SettingsData(id = SETTINGS_NOTIF, title = title)
            settings.add(notifSetting)
        }

        val sp = PreferenceManager.getDefaultSharedPreferences(context)

        // The "staging" preference, defaulting to C.isStagingDefault, decides whether the Factory
        // Reset row is listed.
        val isStagingMode = sp.getBoolean("staging", C.isStagingDefault)

        val factoryResetTitle = "Factory Reset"
        val factoryResetData = SettingsData(id = SETTINGS_FACT_RESET, title = factoryResetTitle)
        if (isStagingMode) {
            settings.add(factoryResetData)
        }

        // Orders only these initial rows with SortSettings; rows added later through addOrudpate
        // are placed by the adapter.
        Collections.sort(settings, SortSettings())

        requireView().findViewById<RecyclerView>(R.id.rvSettings).layoutManager =
            LinearLayoutManager(context)
        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        // If the drawable cannot be loaded the divider keeps its default drawable.
        ContextCompat.getDrawable(requireContext(), R.drawable.decor_settings)?.let { drawable ->
            dividerItemDecoration.setDrawable(drawable)
        }

        requireView().findViewById<RecyclerView>(R.id.rvSettings).addItemDecoration(
            dividerItemDecoration
        )

        adapter = SettingsAdapter(settings)

        requireView().findViewById<RecyclerView>(R.id.rvSettings).adapter = adapter

        // Callbacks are attached after the adapter is assigned, so taps and toggles reach
        // itemClick and itemToggle.
        adapter.onItemClick = { itemClick(it) }

        adapter.onItemToggle = { data, isChecked ->
            itemToggle(data, isChecked)
        }
    }

    override fun onResume() {
        super.onResume()

        // Re-checks on every resume, so a connection or notification change made while the
        // fragment was paused removes the row.
        refreshNotifSection()
    }

    /**
     * Removes the notification row when no device is connected or notifications are already
     * enabled, the inverse of the condition setDummyOptions used to add it.
     */
    fun refreshNotifSection() {
        val isConnected = RazerDeviceManager.getInstance().isConnected()
        val isNotifEnabled = AudioApplication.isNotifEnabled(requireActivity())

        if (!isConnected || isNotifEnabled) {
            adapter.removeItem(SETTINGS_NOTIF)
        }
    }

    /**
     * Compatibility mode passes the inverted switch state, matching the value == 0 rule used to
     * draw it; auto-pause passes the switch state unchanged. Other ids are ignored.
     */
    fun itemToggle(settings: SettingsData, isChecked: Boolean) {
        if (settings.id == SETTINGS_RANGE_BOOSTER) {
            settingsFragmentListener?.onRangeBoosterToggle(!isChecked)
        }

        if (settings.id == SETTINGS_AUTOPAUSE) {
            settingsFragmentListener?.onAutoPauseChange(isChecked)
        }
    }

    /**
     * Cancel in the forget-device dialog only records an analytics event.
     */
    internal fun onNegativeClicked(dialogInstanceId: String) {
        val context = context
        if (context != null) {
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
            mFirebaseAnalytics.logEvent("forget_device_cancel", null)
        }
    }

    /**
     * Confirmation in the forget-device dialog: records the event, broadcasts the
     * dashboard-closing action, has the device manager prepare for a new device and forget the
     * earbuds, turns off app notifications, then opens device selection as a fresh task.
     */
    internal fun onPositiveClicked(dialogInstanceId: String) {
        val context = context
        if (context != null) {
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
            mFirebaseAnalytics.logEvent("forget_device_forget", null)
        }
        this.context!!.sendBroadcast(Intent("com.daltanor.audio.killdashaboard"))

        RazerDeviceManager.getInstance().prepareForAddingNewDevice()
        RazerDeviceManager.getInstance().forgetEarbuds()
        AudioApplication.disableNotif(requireContext())
        val intent = Intent(activity, DeviceSelectionActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the current task, so device selection becomes
        // its only activity and Back cannot return to this screen.
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        val mActivity = activity
        if (mActivity != null) {
            // Replaces the default launch animation with the platform slide-in-left and
            // slide-out-right pair.
            mActivity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        }
    }

    /**
     * Dispatches a tapped row by its id; most branches first log an analytics event, but only when
     * the fragment still has a context, and ids with no branch do nothing.
     */
    internal fun itemClick(item: SettingsData) {

        when {

            item.id == SETTINGS_FACT_RESET -> {
                settingsFragmentListener?.onFactoryReset()
            }
            item.id == SETTINGS_CONNECTED_DEVICES -> {
                settingsFragmentListener?.onConnectedDevicesClick()
            }
            item.id == SETTINGS_FIT_TEST -> {
                val context = context
                if (context != null) {
                    val mFirebaseAnalytics =
                        FirebaseAnalytics.getInstance(context)
                    mFirebaseAnalytics.logEvent("show_fit_test", null)
                }
                settingsFragmentListener?.onFitTestClick()
            }
            item.id == SETTINGS_RANGE_BOOSTER -> {
                val mcontext = context
                if (mcontext != null) {
                    val mFirebaseAnalytics =
                        FirebaseAnalytics.getInstance(mcontext)
                    mFirebaseAnalytics.logEvent("show_compatibility_mode", null)
                }

                // Builds language_country from the default locale: English in the United States
                // gives "en" + "_" + "US" = "en_US", and a locale without a country gives "en_".
                val lang2code = Locale.getDefault().language + "_" + Locale.getDefault().country
                val queriedLocale = lang2code.replace("-", "_")
                // The locale string fills the %s slot of the compatibility-mode page address.
                val compatibilityUrl =
                    String.format(
                        "https://api.vendor.example/prod/faq_redirect?type=hhtw_cm&locale=%s",
                        queriedLocale
                    )
                val intent = Intent(context, WebActivity::class.java)
                intent.putExtra(URL_STRING, compatibilityUrl)
                intent.putExtra(TITLE, getString(R.string.compatibility_mode))
                startActivity(intent)
            }

            item.id == SETTINGS_ABOUT -> {
                val context = context
                if (context != null) {
                    val mFirebaseAnalytics =
                        FirebaseAnalytics.getInstance(context)
                    mFirebaseAnalytics.logEvent("show_about", null)
                }
                // The version extra is best effort: any exception, including the null assertion
                // when no PackageInfo was obtained, is printed and the About screen still opens
                // without it.
                val intent = Intent(context, AboutActivity::class.java)
                try {
                    var pInfo: PackageInfo? = null
                    val mcontext = context
                    if (mcontext != null) {
                        val packageManager = mcontext.packageManager
                        if (packageManager != null) {
                            pInfo =
                                packageManager.getPackageInfo(requireContext().packageName, 0)
                        }
                    }
                    intent.putExtra("version", pInfo!!.versionName)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                startActivity(intent)
            }
            item.id == SETTINGS_TUTORIAL -> {
                try {

                    val context = context
                    if (context != null) {
                        val mFirebaseAnalytics =
                            FirebaseAnalytics.getInstance(context)
                        mFirebaseAnalytics.logEvent("show_tutorial", null)
                    }
                    // The tutorial screen is loaded by class name from tutorialScreen; a null
                    // value becomes the name "null", and the resulting ClassNotFoundException is
                    // swallowed so the tap does nothing.
                    val mainActivityClass =
                        Class.forName("${viewModel.tutorialScreen.value}")
                    val myIntent = Intent(context, mainActivityClass)
                    startActivity(myIntent)
                } catch (e: ClassNotFoundException) {
                }
            }
            item.id == SETTINGS_LANGAUGE -> {
                val context = context
                if (context != null) {
                    val mFirebaseAnalytics =
                        FirebaseAnalytics.getInstance(context)
                    mFirebaseAnalytics.logEvent("show_prompt_language", null)
                }
                settingsFragmentListener?.onlanguageChangeClick()
            }
            item.id == SETTINGS_FAQ -> {
                val context = context
                if (context != null) {
                    val mFirebaseAnalytics =
                        FirebaseAnalytics.getInstance(context)
                    mFirebaseAnalytics.logEvent("show_faq", null)
                }
                val intent = Intent(context, WebActivity::class.java)
                // Reads faqUrl at tap time, which after noActiveDevice is the general support
                // address.
                intent.putExtra(URL_STRING, viewModel.faqUrl.value)
                intent.putExtra(TITLE, getString(R.string.faq))
                startActivity(intent)
            }
            item.id == SETTINGS_NOTIF -> {
                settingsFragmentListener?.notificationClick()
            }
            item.id == SETTINGS_MASTER -> {
                val context = context
                if (context != null) {
                    val mFirebaseAnalytics =
                        FirebaseAnalytics.getInstance(context)
                    mFirebaseAnalytics.logEvent("show_master", null)
                }
                val intent = Intent(context, PDFViewActivity::class.java)
                // The master guide opens in the PDF viewer with whatever URL masterGuideUrl holds
                // at tap time.
                intent.putExtra(URL_STRING, viewModel.masterGuideUrl.value)
                intent.putExtra(TITLE, getString(R.string.master_guide))
                startActivity(intent)
            }
            item.id == SETTINGS_FEEDBACK -> {
                startPrimerCSFeedbackActivity(false)
            }
            item.id == SETTINGS_CS -> {
                startPrimerCSFeedbackActivity(true)
            }
            item.id == SETTINGS_TIMEOUT -> {
                val context = context
                if (context != null) {
                    val mFirebaseAnalytics =
                        FirebaseAnalytics.getInstance(context)
                    mFirebaseAnalytics.logEvent("show_auto_shutoff", null)
                }
                settingsFragmentListener?.onTimeoutClick()
            }
            item.id == SETTINGS_FORGET_DEVICE -> {
                val context = context
                if (context != null) {
                    val mFirebaseAnalytics =
                        FirebaseAnalytics.getInstance(context)
                    mFirebaseAnalytics.logEvent("show_forget_device", null)
                }
                val forgetEarbudsTitle = getString(R.string.forget_device)
                val forgetEarbudsMsg = getString(R.string.your_are_about_to_upair)

                // Builds a two-button confirmation; the negative button is gray and the positive
                // one red with white text, and each routes to onNegativeClicked or
                // onPositiveClicked below.
                val builder = AlertDialog.newInstance(
                    forgetEarbudsTitle, forgetEarbudsMsg
                )
                builder.setNegativeText(getString(R.string.cancel))
                    .setPositiveText(getString(R.string.disconnect))
                    .setNegativeTintColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.ck_colorDavyGray
                        )
                    )
                    .setPositiveTintColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorPersianRed
                        )
                    )
                    .setTitleTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.ck_colorDarkBG
                        )
                    )
                    .setMessageTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.ck_colorTaupeGray
                        )
                    )
                    .setPositiveTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorWhite
                        )
                    )

                /*
                Add listeners to detect which button press.
                 */
                builder.setOnPositiveClick { this.onPositiveClicked(it) }
                // Both handlers receive the dialog's instance id as a String, which they do not
                // read.
                builder.setOnNegativeClick { this.onNegativeClicked(it) }
                // Shown through childFragmentManager with an empty tag.
                builder.show(childFragmentManager, "")
            }
        }
    }

    /**
     * Logs the customer support or feedback event by the flag, then opens the feedback screen with
     * the device id, two JSON device lists, the flag, showList true and key_show_theme false.
     */
    private fun startPrimerCSFeedbackActivity(isCusomerSupport: Boolean) {
        val mcontext = context
        if (mcontext != null) {
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(mcontext)
            if (isCusomerSupport) {
                mFirebaseAnalytics.logEvent("show_customer_support", null)
            } else mFirebaseAnalytics.logEvent("show_feedback", null)
        }

        val csFeedBackIntent = Intent(
            context,
            CuxPrimerCSFeedbackActivity::class.java
        )
        csFeedBackIntent.putExtra("deviceId", getDeviceId())
        csFeedBackIntent.putExtra("products", getProducts())
        csFeedBackIntent.putExtra("isCustomerSupport", isCusomerSupport)
        csFeedBackIntent.putExtra("knownProducts", getKnownDevices())
        csFeedBackIntent.putExtra("showList", true)
        csFeedBackIntent.putExtra("key_show_theme", false);
        startActivity(csFeedBackIntent)
        Log.i("SettingsFragment", "getDeviceId: ${getDeviceId()}")
        // getDeviceId and getProducts are computed a second time here just for these log lines.
        Log.i("SettingsFragment", "getProducts: ${getProducts()}")
    }

    /**
     * Returns "0" when the device manager lists no audio devices; otherwise the view model's
     * deviceId, where null or the literal text "null" also becomes "0".
     */
    private fun getDeviceId(): String {
        return if (RazerDeviceManager.getInstance().getAudioDevices().isEmpty()) {
            "0"
        } else {
            val deviceId = viewModel.deviceId.value ?: "0"
            if (deviceId != "null") deviceId else "0"
        }
    }

    /**
     * Produces a JSON array of objects with device_id, device_name and edition_name, one per entry
     * in C.supportedDevices apart from three excluded ids.
     */
    private fun getProducts(): String {
        var products: MutableList<HashMap<String, String>> = ArrayList()
        C.supportedDevices.forEach { device ->
            val mapDevice: HashMap<String, String> = HashMap()
            val deviceId = device.device_id
            val deviceName = getString(device.deviceNameResource)
            // A device without an edition resource (0, or -1 as for HazelWhite) gets an empty
            // edition name rather than a failed string lookup.
            val productEdition: String = if (device != null && device.deviceEditionResource > 0)
                getString(device.deviceEditionResource)
            else
                ""

            // these device ids are left out of the product list
            if (deviceId != 9000031 && deviceId != 9000033 && deviceId != 9000070) {

                // The numeric id is stored as text so each map holds only strings.
                mapDevice["device_id"] = "$deviceId"
                mapDevice["device_name"] = deviceName
                mapDevice["edition_name"] = productEdition
                products.add(mapDevice)
            }
        }
        // HashMap equality compares contents, so entries with the same id, name and edition
        // collapse to one; the set is turned back into a list to be sorted.
        products = products.toSet().toMutableList()
        // Sorts by name, then edition: two entries named alike with editions "" and "Pro" keep ""
        // first, since an empty string sorts before any other.
        products.sortWith(compareBy({it.get("device_name")},{it.get("edition_name")}))
        return Gson().toJson(products)
    }

    /**
     * Serializes the devices from onGetKnownDevices the same way as getProducts, reading only the
     * first element of each pair; with no listener or no devices it returns the JSON "[]".
     */
    private fun getKnownDevices(): String {
        var knownProducts: MutableList<HashMap<String, String>> = ArrayList()
        val pairList = settingsFragmentListener?.onGetKnownDevices()

        pairList?.forEach {
            val mapDevice: HashMap<String, String> = HashMap()
            val deviceId = it.first.device_id
            val deviceName = getString(it.first.deviceNameResource)
            val productEdition: String = if (it.first.deviceEditionResource > 0)
                getString(it.first.deviceEditionResource)
            else
                ""
            mapDevice["device_id"] = "$deviceId"
            mapDevice["device_name"] = deviceName
            mapDevice["edition_name"] = productEdition
            knownProducts.add(mapDevice)
        }
        knownProducts = knownProducts.toSet().toMutableList()
        knownProducts.sortWith(compareBy({it.get("device_name")},{it.get("edition_name")}))
        // Keeps at most five entries, taken after the name and edition sort, so they are the first
        // five distinct devices in that order.
        val knownProductsSubList = knownProducts.take(5)
        val json = Gson().toJson(knownProductsSubList)
        Log.d("SettingsFragment", "JSON KNOWN DEVICES: $json")
        return json
    }

    /**
     * Callbacks the host activity provides; onAttach requires the attaching context to implement
     * it.
     */
    interface SettingsFragmentListener {

        fun onTutorialClick()
        fun onFitTestClick()
        /**
         * Read only for productType, which picks the auto-pause description.
         */
        fun getDevice(): BluetoothDevice?
        fun onRangeBoosterToggle(value: Boolean)
        fun onAutoPauseChange(value: Boolean)
        fun onTimeoutClick()
        fun notificationClick()
        fun onlanguageChangeClick()
        fun onFactoryReset()
        fun onConnectedDevicesClick()
        /**
         * Each pair's first device supplies the id and name resources; a non-empty result also
         * adds the Devices row.
         */
        fun onGetKnownDevices(): List<Pair<BluetoothDevice,BluetoothDevice>>
    }
}
