/*
 * Shows the currently connected device and the known devices in one DeviceListView, fed by two
 * LiveData streams from a SwitchViewModel scoped to the activity. Both observers write into the
 * shared deviceList and then push it to the view. The known-devices observer clears and rebuilds
 * the list, while the active-device observer inserts its entries at the front. Row actions such as
 * connect and forget go to the host activity through SwitchFragmentListener, and forget asks for
 * confirmation first.
 */
package com.daltanor.audiocompanion.ui.switchlist

import android.content.Context
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.customviews.AlertDialog
import com.daltanor.audiocompanion.customviews.DeviceListView
import com.daltanor.audiocompanion.model.SettingsDeviceData
import com.daltanor.audiocompanion.model.devices.BluetoothDevice

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * [FragmentSwitchList.SwitchFragmentListener] interface.
 */
class FragmentSwitchList : Fragment() {

    private var fragmentListener: SwitchFragmentListener? = null
    private var hasActiveDevice = false
    private lateinit var viewModel: SwitchViewModel
    private var columnCount = 1
    /**
     * Shared by both observers: the known-devices observer rebuilds it and the active-device
     * observer prefixes it; the capacity of 10 only presizes the backing array.
     */
    var deviceList = ArrayList<SettingsDeviceData>(10)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View? = inflater.inflate(R.layout.fragment_switch_list, container, false)
        // Scoped to the host activity, so this fragment shares the same SwitchViewModel instance
        // with the activity and its other fragments; the cast throws if the host is not an
        // AppCompatActivity.
        viewModel = ViewModelProvider(activity as AppCompatActivity)
            .get(SwitchViewModel::class.java)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Routes DeviceListView row actions to this fragment, which forwards them to the host
        // through fragmentListener.
        requireView().findViewById<DeviceListView>(R.id.deviceListView).onForgottClick = this::onForgotClick
        requireView().findViewById<DeviceListView>(R.id.deviceListView).onConnectClick = this::onConnectClick
        requireView().findViewById<DeviceListView>(R.id.deviceListView).onForgetClickNoDevice = this::onForgetClickNoDevice

        /**
         * Observers for devices
         */
        viewModel.activeDevices.observe(requireActivity()) {
            // Only the first active device is shown: a "currently connected" header goes to index
            // 0 and the device to index 1, ahead of any known devices. Example: [Known header, A,
            // B] becomes [Connected header, X, Known header, A, B].
            if (it.isNotEmpty()) {
                hasActiveDevice = true
                val connectedTitle =
                    SettingsDeviceData(null, getString(R.string.currently_connected), true)
                deviceList.add(0,connectedTitle)
                it.first().let {
                    val connectedDevice = SettingsDeviceData(it, isActive = true)
                    deviceList.add(1, connectedDevice)
                }
                requireView().findViewById<DeviceListView>(R.id.deviceListView).addItems(deviceList)
            }
            else {
                hasActiveDevice = false
            }
        }


        viewModel.nonActiveDevices.observe(requireActivity()) {

            // Each emission starts from an empty list and an empty view, so an empty known-device
            // list leaves nothing displayed and adds no header.
            deviceList.clear()
            requireView().findViewById<DeviceListView>(R.id.deviceListView).removeAllViews()
            if(it.size!=0) {

                val knownDevicesTitle =
                    SettingsDeviceData(null, getString(R.string.known_devices), true)
                deviceList.add(knownDevicesTitle)
                it.forEach {

                    val knownDevice: SettingsDeviceData =
                        SettingsDeviceData(devices = it)

                    deviceList.add(knownDevice)
                }
                requireView().findViewById<DeviceListView>(R.id.deviceListView).addItems(deviceList)

            }


        }

    }


    /**
     * Only the dialog's positive button removes the row at childIndex and passes the device pair
     * to the host; the negative handler does nothing.
     */
    fun onForgotClick(audioDevices : Pair<BluetoothDevice, BluetoothDevice>, childIndex : Int) {

        val dialog = AlertDialog.newInstance(getString(R.string.forget_device),
            getString(R.string.your_are_about_to_upair))
        dialog.setNegativeText( getString(R.string.cancel))
            .setPositiveText(getString(R.string.disconnect))
            .setNegativeTintColor(ContextCompat.getColor(requireContext(), R.color.ck_colorDavyGray))
            .setPositiveTintColor(ContextCompat.getColor(requireContext(),R.color.colorPersianRed))
            .setTitleTextColor(ContextCompat.getColor(requireContext(),R.color.ck_colorDarkBG))
            .setMessageTextColor(ContextCompat.getColor(requireContext(),R.color.ck_colorTaupeGray))
            .setPositiveTextColor(ContextCompat.getColor(requireContext(),R.color.colorWhite))

        dialog.setOnPositiveClick{

            // The row is removed from the view, but deviceList keeps its entry until the next
            // nonActiveDevices emission rebuilds it.
            requireView().findViewById<DeviceListView>(R.id.deviceListView).removeChild(childIndex)
            fragmentListener?.forget(audioDevices)

        }

        dialog.setOnNegativeClick{

        }

        dialog.show(childFragmentManager, "")


    }

    fun onForgetClickNoDevice() {
        fragmentListener?.forgetClickNoDevice()
    }

    fun onConnectClick(audioDevices : Pair<BluetoothDevice, BluetoothDevice>) {
        fragmentListener?.connect(audioDevices)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement SwitchFragmentListener; otherwise this cast throws
        // ClassCastException at attach time.
        fragmentListener = context as SwitchFragmentListener
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface SwitchFragmentListener {
        fun connect(device : Pair<BluetoothDevice, BluetoothDevice>)
        fun forget(device : Pair<BluetoothDevice, BluetoothDevice>)
        fun forgetClickNoDevice()
        fun onAddNewDevice()
    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        /**
         * Stores columnCount in the arguments bundle so that onCreate can read it back, including
         * when the fragment is recreated.
         */
        @JvmStatic
        fun newInstance(columnCount: Int) =
            FragmentSwitchList().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
}
