/*
 * Lists C.supportedDevices in a RecyclerView. Tapping a row prepares RazerDeviceManager for a new
 * device and opens ScanPairActivity, passing the tapped device as a one-element list under the
 * "data" extra, which ScanPairActivity reads as the devices to scan for. Each row's label is built
 * from the device name plus an optional edition string, and its image is set only when one exists.
 */
package com.daltanor.audiocompanion.ui.device_selection

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.audiocompanion.ui.scan_connect_pair.ScanPairActivity
import com.daltanor.audiocompanion.utils.C

/**
 * Lists the supported devices; choosing one starts the scan for it.
 */
class DeviceSelectionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_selection)
        findViewById<RecyclerView>(R.id.rvDevices).apply {
            layoutManager = LinearLayoutManager(this@DeviceSelectionActivity)
            // The adapter receives the selection as a callback, so the activity keeps the
            // navigation logic.
            adapter = DeviceAdapter(C.supportedDevices) { select(it) }
        }
    }

    private fun select(device: BluetoothDevice) {
        // Called before the scan screen opens, so the manager is prepared before any device is
        // found.
        RazerDeviceManager.getInstance().prepareForAddingNewDevice()
        // The extra must be an ArrayList, hence arrayListOf. ScanPairActivity reads the same
        // "data" key.
        startActivity(
            Intent(this, ScanPairActivity::class.java)
                .putParcelableArrayListExtra("data", arrayListOf(device))
        )
    }

    private class DeviceAdapter(
        private val devices: List<BluetoothDevice>,
        private val onSelect: (BluetoothDevice) -> Unit
    ) : RecyclerView.Adapter<DeviceAdapter.Holder>() {

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val image: ImageView = view.findViewById(R.id.ivDeviceImage)
            val name: TextView = view.findViewById(R.id.tvDeviceSelectionName)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_device_selection, parent, false)
        )

        override fun getItemCount() = devices.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val device = devices[position]
            val context = holder.itemView.context
            var name = context.getString(device.deviceNameResource)
            // A resource id of 0 or less means no edition. Otherwise the edition text is joined to
            // the name with one space.
            if (device.deviceEditionResource > 0) {
                name += " " + context.getString(device.deviceEditionResource)
            }
            holder.name.text = name
            if (device.deviceImageResource > 0) holder.image.setImageResource(device.deviceImageResource)
            // Each bind attaches a new listener, capturing the device at this position.
            holder.itemView.setOnClickListener { onSelect(device) }
        }
    }
}
