/*
 * Builds the settings screen for the active device. onCreate creates the presenters, sets up the
 * toolbar, fills SettingsViewModel through fillViewModel and adds SettingsFragment only on a fresh
 * launch. The fragment then calls back through the listener methods. Most of these open another
 * activity, show a one-choice dialog built by showPicker, or change the device through onDevice,
 * which refills the view model when the change is done. In this class the range booster value
 * reaches the view model only through the presenter's onRangeBoosterReady callback.
 */
package com.daltanor.audiocompanion.ui.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Pair
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.LanguageSettings
import com.daltanor.audiocompanion.model.RangeBoosterSettings
import com.daltanor.audiocompanion.model.SettingsItem
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.audiocompanion.presenters.NotificationAlertPresenter
import com.daltanor.audiocompanion.presenters.RangeBoosterSettingsPresenter
import com.daltanor.audiocompanion.presenters.SwitchDevicePresenter
import com.daltanor.audiocompanion.ui.adapters.SettingsItemAdapter
import com.daltanor.audiocompanion.ui.base.SkinnableBaseActivity
import com.daltanor.audiocompanion.ui.dashboard.NotificationAlertView
import com.daltanor.audiocompanion.ui.dashboard.RangeBoostSettingsView
import com.daltanor.audiocompanion.ui.dfu.Dfuactivity
import com.daltanor.audiocompanion.ui.switchlist.SwitchListActivity
import com.daltanor.commonbluetooth.base.BasePresenter
import com.daltanor.commonbluetooth.base.BaseView

/**
 * Hosts SettingsFragment, fills its SettingsViewModel from the active device (the primary one)
 * and carries out what the fragment asks through SettingsFragmentListener. Device commands run
 * off the main thread.
 */
class SettingsActivity : SkinnableBaseActivity(), SettingsFragment.SettingsFragmentListener,
    NotificationAlertView, RangeBoostSettingsView {

    private lateinit var viewModel: SettingsViewModel
    private lateinit var rangeBoosterPresenter: RangeBoosterSettingsPresenter
    // Not handed to the base class: only the notification row opens its prompt here.
    private lateinit var notificationPresenter: NotificationAlertPresenter

    /**
     * Both presenters must exist before super.onCreate, because BaseActivity calls getPresenters()
     * once inside it and keeps that list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        rangeBoosterPresenter = RangeBoosterSettingsPresenter(this)
        notificationPresenter = NotificationAlertPresenter(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<MaterialTextView>(R.id.tvToolbarTitle).text = getString(R.string.settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back_arrow)
        // Activity-scoped, so the values survive a rotation; fillViewModel still refreshes them on
        // every creation.
        viewModel = ViewModelProvider(this).get(SettingsViewModel::class.java)
        fillViewModel()
        // On recreation the fragment manager restores SettingsFragment itself, so adding it again
        // would put a second copy in the container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, SettingsFragment.newInstance())
                .commitNow()
        }
    }

    /**
     * Only the range booster presenter gets lifecycle calls from BaseActivity; the notification
     * presenter is fed by hand in onActivityResult.
     */
    override fun getPresenters(): List<BasePresenter<out BaseView>> = arrayListOf(rangeBoosterPresenter)

    /**
     * Copies the primary device's state into the view model. It is called on creation and again
     * after every onDevice command, so it must run on the main thread.
     */
    private fun fillViewModel() {
        val manager = RazerDeviceManager.getInstance()
        val device = manager.primary
        viewModel.hasPaired.value = manager.audioDevices.isNotEmpty()
        viewModel.noActiveDevice.value = device == null
        // Without a device the per-device fields keep whatever they held before.
        if (device == null) return
        viewModel.deviceId.value = "${device.device_id}"
        viewModel.versionLive.value = if (device.device_firmware_version == null) "" else device.firmwareVersionPretty
        viewModel.masterGuideUrl.value = device.masterGuide
        viewModel.faqUrl.value = device.faqUrl
        viewModel.tutorialScreen.value = device.tutorial
        // An absent or empty supported list leaves the value unset, so the fragment does not offer
        // that row; auto pause below works the same way.
        device.supportedLanguage?.takeIf { it.isNotEmpty() }?.let {
            viewModel.languageSettings.value = Pair(LanguageSettings.getByIntValue(device.languageValue.toInt()), it)
        }
        device.supportedAutoPauseSettings?.takeIf { it.isNotEmpty() }?.let {
            // The stored byte 1 means on; any other value means off.
            viewModel.autoPauseOn.value = device.autoPauseValue.toInt() == 1
        }
        // Only a supported entry whose value equals the device's current timeout is used. For
        // example, a current value of 15 with supported values 5, 15 and 30 gives the pair (the 15
        // entry, all three). If nothing matches, the sleep timeout row is never filled.
        device.supportedTimeout?.firstOrNull { it.value.toInt() == device.timeoutSettingsValue.toInt() }?.let {
            viewModel.sleepTimeout.value = Pair(it, device.supportedTimeout)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // BaseActivity's super call already passed the result to the listed presenters, so the
        // notification presenter gets it here.
        notificationPresenter.onActivityResult(requestCode, resultCode, data)
    }

    /** Runs [command] with the active device and its adapter on a worker thread, then saves it. */
    private fun onDevice(command: (BluetoothDevice) -> Unit) {
        val manager = RazerDeviceManager.getInstance()
        // The device is taken on the calling thread before the worker starts. With no primary
        // device the command is dropped silently.
        val device = manager.primary ?: return
        Thread {
            command(device)
            manager.saveAudioDevice(listOf(device))
            // The refill must go back to the main thread because fillViewModel writes LiveData
            // with setValue.
            runOnUiThread { fillViewModel() }
        }.start()
    }

    /** A list of [options] with [selected] ticked; picking another one runs [onPick]. */
    private fun <T> showPicker(title: String, options: List<T>, selected: T?, name: (T) -> String, onPick: (T) -> Unit) {
        // Each option keeps its original object as value, which is what makes the unchecked cast
        // back to T in the click handler hold. Selection is compared with ==, so the ticked row is
        // the one equal to selected.
        val adapter = SettingsItemAdapter(ArrayList(options.map { SettingsItem(name(it), it == selected, value = it) }))
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // show() returns the dialog, and the click listener needs it in order to dismiss it.
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this).setTitle(title).setView(list).show()
        adapter.setSingleOnClickListener(object : SettingsItemAdapter.OnItemClick {
            override fun onItemClicked(item: SettingsItem) {
                dialog.dismiss()
                @Suppress("UNCHECKED_CAST")
                onPick(item.value as T)
            }
        })
    }

    override fun onTutorialClick() {
        val tutorial = viewModel.tutorialScreen.value ?: return
        // The stored tutorial is a class name resolved by reflection, so it must name an activity
        // class in the app.
        startActivity(Intent(this, Class.forName(tutorial)))
    }

    /** No device in the tree offers a fit test, so hasFitTest is never set and this row never shows. */
    override fun onFitTestClick() {
    }

    override fun getDevice(): BluetoothDevice? = RazerDeviceManager.getInstance().primary

    /** true = range booster on (compatibility mode off), as SettingsFragment.itemToggle passes it. */
    override fun onRangeBoosterToggle(value: Boolean) {
        // Nothing happens when there is no primary device or it lists no range booster options.
        val supported = RazerDeviceManager.getInstance().primary?.supportedRangeBoosterSettings ?: return
        // Matches by non-zero value. true picks the first option whose value is not 0, and false
        // picks the first whose value is 0.
        supported.firstOrNull { (it.value.toInt() != 0) == value }?.let { rangeBoosterPresenter.setRangeBooster(it) }
    }

    override fun onAutoPauseChange(value: Boolean) {
        onDevice { device ->
            device.supportedAutoPauseSettings?.firstOrNull { (it.value.toInt() == 1) == value }?.let {
                // Runs on the onDevice worker thread; the option picked is the first whose value
                // equals 1 for true, or differs from 1 for false.
                device.setAutoPauseValue(RazerDeviceManager.getInstance().adapterByActiveAudioDevice, it)
            }
        }
    }

    override fun onTimeoutClick() {
        // The dialog can only open once fillViewModel has found the current timeout in the
        // supported list.
        val current = viewModel.sleepTimeout.value ?: return
        // The current list and entry come straight from the view model. The chosen entry is
        // written on a worker thread, and the refill that follows moves the tick.
        showPicker(getString(R.string.auto_shutoff), current.second, current.first, { getString(it.resourceName) }) { timeout ->
            onDevice { it.setTimeoutValue(RazerDeviceManager.getInstance().adapterByActiveAudioDevice, timeout) }
        }
    }

    override fun notificationClick() {
        notificationPresenter.showAlert(supportFragmentManager)
    }

    /** The chosen language becomes the device's language value; Dfuactivity then sends that language pack. */
    override fun onlanguageChangeClick() {
        val current = viewModel.languageSettings.value ?: return
        showPicker(getString(R.string.prompt_language), current.second, current.first, { getString(it.resourceName) }) { language ->
            val device = RazerDeviceManager.getInstance().primary ?: return@showPicker
            // The value is stored and saved on the main thread with no command to the device; the
            // new language takes effect only through the update activity started below.
            device.languageValue = language.value.toByte()
            RazerDeviceManager.getInstance().saveAudioDevice(listOf(device))
            startActivity(Intent(this, Dfuactivity::class.java).putExtra("languageChange", true))
        }
    }

    override fun onFactoryReset() {
        // Runs on the onDevice worker thread, and the device is saved and the view model refilled
        // afterwards like any other command.
        onDevice { it.factoryReset(RazerDeviceManager.getInstance().adapterByActiveAudioDevice) }
    }

    override fun onConnectedDevicesClick() {
        startActivity(Intent(this, SwitchListActivity::class.java))
    }

    override fun onGetKnownDevices(): List<Pair<BluetoothDevice, BluetoothDevice>> = SwitchDevicePresenter.knownDevices()

    override fun onRangeBoosterReady(available: List<RangeBoosterSettings>, selected: RangeBoosterSettings) {
        // The pair keeps the SettingsViewModel order: the current option first, the supported list
        // second.
        viewModel.rangeBoosterSettings.value = Pair(selected, available)
    }

    override fun useFragmentManager(): FragmentManager = supportFragmentManager

    override fun getThisParent(): Activity = this

    override fun getContext(): Context = this
}
