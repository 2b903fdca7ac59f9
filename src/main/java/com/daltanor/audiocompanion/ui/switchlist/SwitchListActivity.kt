/*
 * Shows the known device pairs, split into active and non-active lists, and lets the user connect,
 * forget or add a device. The presenter reports lists through onDevices, which publishes them to
 * SwitchViewModel's LiveData and keeps the first active pair in activeDevice. connect and
 * onAddNewDevice read that pair: if its first device is flagged active they ask for confirmation
 * in a dialog before calling the presenter, otherwise they call it at once. forget can clear that
 * flag, so later actions skip the dialog.
 */
package com.daltanor.audiocompanion.ui.switchlist

import android.content.Context
import android.os.Bundle
import android.util.Pair
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textview.MaterialTextView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.customviews.AlertDialog
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.audiocompanion.presenters.SwitchDevicePresenter
import com.daltanor.audiocompanion.ui.base.SharedResourceBaseActivity
import com.daltanor.audiocompanion.utils.setSingleOnClickListener
import com.daltanor.commonbluetooth.base.BasePresenter
import com.daltanor.commonbluetooth.base.BaseView

class SwitchListActivity : SharedResourceBaseActivity(), SwitchView,
    FragmentSwitchList.SwitchFragmentListener {
    /**
     * First pair of the latest active list, or null when that list is empty; it decides whether
     * switching or adding needs confirmation.
     */
    private var activeDevice: Pair<BluetoothDevice, BluetoothDevice>? = null
    private lateinit var switchPresenter: SwitchDevicePresenter
    /**
     * False until the first onResume after onCreate, so that resume does not trigger a save of
     * shared resources.
     */
    private var secondResume = false
    private lateinit var viewModel: SwitchViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // switchPresenter is lateinit, so reading it before this assignment throws
        // UninitializedPropertyAccessException; assigning it before super.onCreate means any
        // getPresenters call made during the base class's onCreate finds it set.
        this.switchPresenter = SwitchDevicePresenter(this)
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(SwitchViewModel::class.java)
        setContentView(R.layout.activity_switch_list)
        setUpToolbar()
        // The list fragment is added only on first creation; after recreation the fragment manager
        // restores it, and replacing it again would create a fresh instance. commitNow applies the
        // change before onCreate returns.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(com.daltanor.hazel.R.id.container, FragmentSwitchList.newInstance(1))
                .commitNow()
        }
        // Reset on every creation so that only resumes after the first one call
        // checkAndSaveUnsavedSharedResource.
        secondResume = false
    }

    private fun setUpToolbar() {
        var toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        findViewById<MaterialTextView>(R.id.tvToolbarTitle).text = getString(R.string.devices)
        findViewById<MaterialTextView>(R.id.tvAddDevices).visibility = View.VISIBLE
        findViewById<MaterialTextView>(R.id.tvAddDevices).setSingleOnClickListener {
            onAddNewDevice()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled((true))
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back_arrow)
    }

    override fun getPresenters(): List<BasePresenter<out BaseView>> =
        arrayListOf(switchPresenter)

    override fun onResume() {
        // The first resume follows onCreate; later ones save pending shared resource changes
        if (!secondResume) {
            secondResume = true
        } else {
            checkAndSaveUnsavedSharedResource()
        }
        super.onResume()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The activity is finished before the base handling runs, so Up always closes this screen.
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onDevices(
        activeDevices: List<Pair<BluetoothDevice, BluetoothDevice>>,
        nonActive: List<Pair<BluetoothDevice, BluetoothDevice>>
    ) {
        viewModel.nonActiveDevices.value = nonActive
        viewModel.activeDevices.value = activeDevices
        // Only the first active pair is kept, and later pairs in the list are ignored for the
        // confirmation check.
        activeDevice = if (activeDevices.isNotEmpty()) activeDevices.first() else null
    }

    override fun onShowDialogforgetInstructions() {
        AlertDialog.newInstance(getString(R.string.forget_device), getString(R.string.swipe_left_to_forget_a_known_device))
            .setPositiveText(context.getString(R.string.ok))
            .showNegativeButton(false)
            .setPositiveTintColor(ContextCompat.getColor(context, R.color.colorAccent))
            .setTitleTextColor(ContextCompat.getColor(context, R.color.ck_colorDarkBG))
            .setPositiveTextColor(ContextCompat.getColor(context, R.color.ck_colorDarkBG))
            .setMessageTextColor(ContextCompat.getColor(context, R.color.ck_colorTaupeGray))
            .apply {
                setOnPositiveClick {
                    dismiss()
                }
                show(supportFragmentManager, "yesnow")
            }
    }

    /**
     * Returns the activity itself, so the dialog colour lookups below resolve against this
     * screen's theme and resources.
     */
    override fun getContext(): Context = this

    override fun onAddNewDevice() {
        val device = activeDevice
        // The dialog appears only when the stored pair's first device is non-null and isActive is
        // true. For example, an empty active list leaves activeDevice null, and the code goes
        // straight to the else branch.
        if (device != null && device.first?.isActive == true) {
            val deviceName =
                device.first?.run { getString(deviceNameResource) }
            // A missing device name becomes an empty string in the message rather than the text
            // "null".
            val deviceNameStr = deviceName ?: ""
            AlertDialog.newInstance(
                getString(R.string.add_device), getString(R.string.add_device_msg, deviceNameStr)
            )
                .setNegativeText(getString(R.string.cancel))
                .setPositiveText(getString(R.string.continue_txt))
                .setNegativeTintColor(
                    ContextCompat.getColor(
                        context,
                        R.color.ck_colorDavyGray
                    )
                )
                .setPositiveTintColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorLimeGreen
                    )
                )
                .setTitleTextColor(ContextCompat.getColor(context, R.color.ck_colorDarkBG))
                .setMessageTextColor(ContextCompat.getColor(context, R.color.ck_colorTaupeGray))
                .setPositiveTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorDarkJungleGreen
                    )
                ).apply {
                    this.setOnPositiveClick {
                        // The presenter is asked first, then every device is marked inactive in
                        // the manager singleton; any exception from the manager is swallowed, so
                        // the click handler still completes.
                        switchPresenter.disconnectAndLaunchSelection()
                        try{
                            RazerDeviceManager.getInstance().setAllToInactive()
                        }catch (e:Exception)
                        {

                        }

                    }
                    this.setOnNegativeClick { }
                    show(supportFragmentManager, "")
                }
        } else {
            // Same two steps as the confirmed path, run without a dialog when no device is
            // currently active.
            switchPresenter.disconnectAndLaunchSelection()
            try{
                RazerDeviceManager.getInstance().setAllToInactive()
            }catch (e:Exception)
            {

            }
        }
    }

    override fun connect(device: Pair<BluetoothDevice, BluetoothDevice>) {
        val deviceActive = activeDevice
        // Same confirmation rule as onAddNewDevice, using the pair stored by onDevices.
        if (deviceActive != null && deviceActive.first?.isActive == true) {
            val deviceName =
                deviceActive.first?.run { getString(deviceNameResource) }
            val deviceNameStr = deviceName ?: ""
            // The message is formatted with the target device's name first and the current
            // device's name second.
            AlertDialog.newInstance(
                getString(R.string.device_switching), getString(
                    R.string.device_switch_msg, getString(device.first.deviceNameResource),
                    deviceNameStr
                )
            )
                .setNegativeText(getString(R.string.cancel))
                .setPositiveText(getString(R.string.continue_txt))
                .setNegativeTintColor(
                    ContextCompat.getColor(
                        context,
                        R.color.ck_colorDavyGray
                    )
                )
                .setPositiveTintColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorLimeGreen
                    )
                )
                .setTitleTextColor(ContextCompat.getColor(context, R.color.ck_colorDarkBG))
                .setMessageTextColor(ContextCompat.getColor(context, R.color.ck_colorTaupeGray))
                .setPositiveTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorDarkJungleGreen
                    )
                ).apply {
                    this.setOnPositiveClick {
                        switchPresenter.setToActiveAndSearch(device)
                    }
                    this.setOnNegativeClick { }
                    show(supportFragmentManager, "")
                }
        } else {
            switchPresenter.setToActiveAndSearch(device)
        }
    }

    override fun forget(device: Pair<BluetoothDevice, BluetoothDevice>) {
        switchPresenter.forgetDevices(device)
        // When the forgotten pair was active, the stored active pair's first device is flagged
        // inactive. This is the stored pair, not necessarily the forgotten one, and it means later
        // connect and add calls skip their confirmation dialogs.
        if (device.first.isActive) {
            activeDevice?.apply { activeDevice?.first?.isActive = false }
        }
    }

    override fun forgetClickNoDevice() {
        // With no device to forget, the presenter's disconnect-and-select flow starts directly,
        // without a dialog and without marking devices inactive.
        switchPresenter.disconnectAndLaunchSelection()
    }


}
