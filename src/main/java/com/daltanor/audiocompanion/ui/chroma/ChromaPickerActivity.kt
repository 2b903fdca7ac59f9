/*
 * Hosts a lighting picker for one zone of RazerDeviceManager's primary device, using the connected
 * device object rather than the one in the intent. onCreate resolves the zone id from the intent
 * and its position in the device's zone list before the base class runs, then reuses or attaches
 * the picker fragment. Each mode change goes to ChromaEffectsPresenter with that position. Back
 * and toolbar navigation both end in onClose, which writes the picker's configuration into the
 * device under the zone id, stores the library colours in preferences, saves the device and
 * finishes.
 */
package com.daltanor.audiocompanion.ui.chroma

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.audiocompanion.presenters.ChromaEffectsPresenter
import com.daltanor.audiocompanion.ui.base.SkinnableBaseActivity
import com.daltanor.audiocompanion.ui.dashboard.ChromaEffectView
import com.daltanor.audiocompanion.utils.putIntArray
import com.daltanor.commonbluetooth.base.BasePresenter
import com.daltanor.commonbluetooth.base.BaseView
import com.dorlaren.model.ChromaConfiguration
import com.dorlaren.model.ChromaKitMode
import com.dorlaren.model.ChromaNotificationProperty
import com.dorlaren.view.fragments.ChromaPickerCommunicator
import com.dorlaren.view.fragments.ChromaPickerFragment

/**
 * Hosts the chroma picker for one zone of the device: every change is sent to the device, and on
 * close the configuration is stored on the device and saved.
 */
class ChromaPickerActivity : SkinnableBaseActivity(), ChromaPickerCommunicator, ChromaEffectView {

    private lateinit var chromaEffectsPresenter: ChromaEffectsPresenter
    private lateinit var device: BluetoothDevice
    private lateinit var picker: ChromaPickerFragment
    private var zoneId = 0

    /** The zone's position in the device's zone list, which the effects and brightness address. */
    private var zoneIndex = 0

    companion object {
        private const val EXTRA_CONFIGURATION = "chroma_configuration"
        private const val EXTRA_DEVICE = "device"
        private const val EXTRA_ZONE_ID = "zone_id"
        const val PREF_LIBRARY_COLORS = "notifColors"

        fun createIntent(activity: Activity, config: ChromaConfiguration, device: BluetoothDevice, zoneId: Int): Intent =
            Intent(activity, ChromaPickerActivity::class.java)
                .putExtra(EXTRA_CONFIGURATION, config)
                .putExtra(EXTRA_DEVICE, device)
                .putExtra(EXTRA_ZONE_ID, zoneId)
    }

    override fun getPresenters(): List<BasePresenter<out BaseView>> = listOf(chromaEffectsPresenter)

    override fun getContext(): Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        // Created before super.onCreate because getPresenters() returns this lateinit, and any
        // call to it from the base class's onCreate would otherwise throw.
        chromaEffectsPresenter = ChromaEffectsPresenter(this)
        // The parcelled device leaves out the zone effects and configurations, so the picker works
        // on the connected device itself.
        device = RazerDeviceManager.getInstance().primary
        // A missing extra falls back to zone id 0.
        zoneId = intent.getIntExtra(EXTRA_ZONE_ID, 0)
        // Converts the id to a list position; for example, zone ids [3, 5] with extra 5 give index
        // 1.
        zoneIndex = device.zoneId.indexOf(zoneId)
        // Runs only after device and zone are known, so the base class sets the theme and finds
        // the presenter ready before any content is inflated.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chroma_picker)
        val toolbar = findViewById<Toolbar>(R.id.toolbarChroma)
        toolbar.title = getString(device.getProfileResouceNameByZoneId(zoneId))
        // The listener reads picker only when tapped, by which time the assignment below has run.
        toolbar.setNavigationOnClickListener { onClose(picker.chromaConfiguration) }
        // After recreation the fragment manager restores the existing picker, which is reused so
        // its edits survive; only a first start builds one from the intent's configuration.
        // commitNow attaches it before onCreate returns.
        picker = supportFragmentManager.findFragmentById(R.id.chromaPickerContainer) as? ChromaPickerFragment
            ?: ChromaPickerFragment.newInstance(intent.getSerializableExtra(EXTRA_CONFIGURATION) as ChromaConfiguration)
                .also { supportFragmentManager.beginTransaction().replace(R.id.chromaPickerContainer, it).commitNow() }
    }

    override fun onBackPressed() {
        onClose(picker.chromaConfiguration)
    }

    override fun onChromaModeChanged(chromaConfiguration: ChromaConfiguration, zoneIndex: Int, chromaKitMode: ChromaKitMode) {
        // The picker's own zone index and configuration are ignored; the device is addressed by
        // the index resolved in onCreate.
        chromaEffectsPresenter.sendForDeviceUpdate(chromaKitMode, this.zoneIndex)
    }

    override fun setNotification(notificationProperty: ChromaNotificationProperty) {
        // With no mode selected, the notification data is dropped.
        picker.selectedChromaMode?.notificationData = notificationProperty
    }

    override fun onClose(chromaConfiguration: ChromaConfiguration) {
        // Stored under the zone id, while the presenter addresses zones by list index.
        device.updateConfiguration(chromaConfiguration, zoneId)
        // The colour library is stored through the putIntArray extension under
        // PREF_LIBRARY_COLORS.
        chromaEffectsPresenter.getPrefs().edit()
            .putIntArray(PREF_LIBRARY_COLORS, chromaConfiguration.commonLibColorList).apply()
        // The device is saved as a one-element list.
        RazerDeviceManager.getInstance().saveAudioDevice(listOf(device))
        finishAfterTransition()
    }
}
