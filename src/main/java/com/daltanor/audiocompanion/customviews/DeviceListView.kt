/*
 * Renders a vertical list of paired audio devices from SettingsDeviceData entries, with one child
 * view per entry: section titles, active devices with a tick and a forget action, and inactive
 * devices with forget and connect actions. addItems must run first. It keeps the given list and
 * builds children in the same order, so list positions and child positions stay aligned. Click
 * handlers pass the device pair to the public callbacks, and the forget handler also records
 * whether the tapped device was active. removeChild relies on that flag and on the alignment to
 * drop an entry and any section title left empty, and to signal when nothing remains.
 */
package com.daltanor.audiocompanion.customviews

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.util.AttributeSet
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.android.material.textview.MaterialTextView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.model.SettingsDeviceData
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.commonbluetooth.base.bluetooth.view.dialog.setSingleOnClickListener

class DeviceListView(context: Context, attributeSet: AttributeSet) : LinearLayoutCompat(context, attributeSet) {
    private val mInflater: LayoutInflater

    /**
     * Receives the device pair and the row's current child index, which is also the list position
     * that removeChild expects.
     */
    var onForgottClick: ((Pair<BluetoothDevice, BluetoothDevice>, Int) -> Unit)? = null
    var onConnectClick: ((Pair<BluetoothDevice, BluetoothDevice>) -> Unit)? = null
    var onForgetClickNoDevice: (() -> Unit)? = null


    /**
     * This is the same list instance that addItems receives, not a copy, and removeChild mutates
     * it. Because it is lateinit, reading it before addItems has run throws.
     */
    private lateinit var avialableDeviceList: MutableList<SettingsDeviceData>
    /**
     * Records which kind of row had its forget action tapped last; removeChild reads it to decide
     * which section title may need removing.
     */
    private var isActiveDevice = false

    init {
        mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        orientation = VERTICAL

    }

    private fun clearUi() {
        removeAllViews()
    }

    private fun getItemLayoutParams(bottomMargin: Int = 0) =
        LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply {
                this.bottomMargin = bottomMargin
            }

    fun addItems(availableDevices: MutableList<SettingsDeviceData>) {
        clearUi()
        avialableDeviceList = availableDevices
        availableDevices.forEachIndexed { index, deviceItem ->
            if (deviceItem.isTitle) {
                mInflater.inflate(R.layout.item_settings_title, this, false).also { settingItemView ->
                    val deviceNameView =
                        settingItemView.findViewById<MaterialTextView>(com.daltanor.hazel.R.id.tvDeviceName)
                    deviceNameView.text = deviceItem.title
                    deviceNameView.tag = index
                    addView(settingItemView)
                }
            } else if (deviceItem.isActive) {
                mInflater.inflate(R.layout.item_settings_connected, this, false)
                    .also { settingItemView ->
                        val tvForgot = settingItemView.findViewById<MaterialTextView>(com.daltanor.hazel.R.id.tvForgot)
                        tvForgot.setSingleOnClickListener {
                            isActiveDevice = true
                            // indexOfChild is read at click time instead of reusing the captured
                            // index, so it stays correct after earlier removals shift the rows up.
                            onForgottClick?.invoke(deviceItem.devices!!, indexOfChild(settingItemView))
                        }
                        bindData(settingItemView, deviceItem, index)
                        val ivTick = settingItemView.findViewById<AppCompatImageView>(R.id.ivIsConnectedTick)
                        ivTick.visibility = View.VISIBLE
                        // Active rows get a _31dp bottom margin, while inactive rows use the
                        // default params with no margin.
                        addView(
                            settingItemView, getItemLayoutParams(
                                context.resources.getDimensionPixelSize(
                                    R.dimen._31dp
                                )
                            )
                        )
                    }
            } else if (!deviceItem.isActive) {
                mInflater.inflate(R.layout.item_settings_connected, this, false)
                    .also { settingItemView ->
                        bindData(settingItemView, deviceItem, index)
                        val tvForgot = settingItemView.findViewById<MaterialTextView>(com.daltanor.hazel.R.id.tvForgot)
                        tvForgot.setSingleOnClickListener {
                            isActiveDevice = false
                            onForgottClick?.invoke(deviceItem.devices!!, indexOfChild(settingItemView))
                        }
                        val tvConnect = settingItemView.findViewById<RazerButton>(com.daltanor.hazel.R.id.btConnect)
                        // Connect is shown only when a default adapter exists and is enabled. This
                        // is checked once while building the rows, not again when the Bluetooth
                        // state changes later.
                        if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled) {
                            tvConnect.visibility = View.VISIBLE
                        } else {
                            tvConnect.visibility = View.GONE
                        }
                        tvConnect.setSingleOnClickListener {
                            onConnectClick?.invoke(deviceItem.devices!!)
                        }
                        addView(settingItemView, getItemLayoutParams())
                    }
            }
        }
    }

    fun removeChild(childIndex: Int) {
        // Removes the entry and its view at the same index, which assumes the list and the
        // children are still aligned.
        avialableDeviceList.removeAt(childIndex)
        removeViewAt(childIndex)
        val connectedDevices = avialableDeviceList.count { it.isActive && !it.isTitle }
        val unConnectedDevices = avialableDeviceList.count { !it.isActive && !it.isTitle }
        // The counts are taken after the removal, so a zero means the tapped row was the last one
        // in its section.
        if (isActiveDevice) {
            // Assumes the connected section, when present, comes first with its title at index 0.
            if (connectedDevices == 0) {
                //remove the title as well
                avialableDeviceList.removeAt(0)
                removeViewAt(0)
            }
        } else {
            // For example, with [connected title, A, B, unconnected title, C], removing C leaves
            // connectedDevices at 2 and unConnectedDevices at 0, so index 3 is removed, which is
            // the unconnected title.
            if (unConnectedDevices == 0) {
                //remove the title as well
                // Without connected devices the unconnected title is first, otherwise it follows
                // the connected title and the connected devices
                avialableDeviceList.removeAt(if (connectedDevices == 0) 0 else connectedDevices + 1)
                removeViewAt(if (connectedDevices != 0) connectedDevices + 1 else 0)
            }
        }
        // Fires once every entry is gone, titles included.
        if (avialableDeviceList.size == 0) {
            onForgetClickNoDevice?.invoke()
        }
    }

    /**
     * Fills the name and edition from the first device of the pair. When devices or first is null,
     * the name text is set to null and the edition view is left as it was inflated.
     */
    private fun bindData(view: View, element: SettingsDeviceData, index: Int) {
        val deviceNameView = view.findViewById<MaterialTextView>(com.daltanor.hazel.R.id.tvDeviceName)
        val editionTv = view.findViewById<MaterialTextView>(R.id.tvDeviceEditionName)
        val deviceName =
            element.devices?.first?.deviceNameResource?.let { context.getString(it) }
        deviceNameView.text = deviceName
        element.devices?.first?.let {
            it.deviceEditionResource.let { edition ->
                if (edition > 0){
                    val editionValue=context.getString(edition)
                    if (editionValue.isNotEmpty()){
                        try {
                            editionTv.visibility = View.VISIBLE
                            editionTv.text = context.getString(edition)
                        } catch (e: Exception) {
                            editionTv.text = ""
                            editionTv.visibility = View.GONE
                        }
                    }else{
                        editionTv.text = ""
                        editionTv.visibility = View.GONE
                    }
                }else{
                    editionTv.text = ""
                    editionTv.visibility = View.GONE
                }
            }
        }
        deviceNameView.tag = index
    }
}
