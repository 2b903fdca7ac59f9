/*
 * Shows a RecyclerView list of Bluetooth device settings rows of three kinds: section headings,
 * connected devices and disconnected devices. getItemViewType picks the kind for each item, and
 * onCreateViewHolder turns that kind into a matching holder. onBindViewHolder fills the row and
 * wires forget and connect taps to onForgetClick and onConnectClick, passing the item's device
 * pair. A forget tap also removes the row from the items list, and setItems can swap that list for
 * a new one.
 */
package com.daltanor.audiocompanion.ui.adapters

import android.bluetooth.BluetoothAdapter
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.customviews.RazerButton
import com.daltanor.audiocompanion.model.SettingsDeviceData
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.commonbluetooth.base.bluetooth.view.dialog.setSingleOnClickListener

/**
 * The adapter changes items in place when a row is forgotten, so whoever passes the list in sees
 * the removals too.
 */
class SettingsDeviceListAdapter(private var items: ArrayList<SettingsDeviceData>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Both callbacks get the row's device pair, and only after a tap; while they are null, taps do
     * nothing beyond the forget removal.
     */
    var onConnectClick: ((Pair<BluetoothDevice, BluetoothDevice>) -> Unit)? = null
    var onForgetClick: ((Pair<BluetoothDevice, BluetoothDevice>) -> Unit)? = null
    var onAnimStart: ((Boolean) -> Unit)? = null

    /**
     * View type codes returned by getItemViewType; TYPE_HEADING (0) is also the fallback for items
     * that are neither titles nor have isActive set.
     */
    private val TYPE_CONNECTED = 1;
    private val TYPE_DISCONNECTED = 2;
    private var TYPE_HEADING = 0;

    private var selectedPosition = 0

    /**
     * Any viewType other than connected or disconnected gets a heading holder; the connected and
     * disconnected holders share one layout and differ only in how onBindViewHolder wires them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_CONNECTED) {
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.item_settings_connected, parent, false)
            return ItemHolderConnected(itemView)
        } else if (viewType == TYPE_DISCONNECTED) {
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.item_settings_connected, parent, false)
            return ItemChromaHolderPaired(itemView)
        }
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_settings_title, parent, false)
        return ItemHolderHeading(itemView)

    }

    /**
     * For example, isTitle true gives 0 whatever isActive holds, isTitle false with isActive false
     * gives 2, and isActive null gives 0.
     */
    override fun getItemViewType(position: Int): Int {

        if (items[position].isTitle == true) {
            return TYPE_HEADING
        } else if (items[position].isActive == true) {
            return TYPE_CONNECTED
        } else if (items[position].isActive == false) {
            return TYPE_DISCONNECTED
        }
        return TYPE_HEADING
    }


    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Which branch runs depends on the holder's class, which comes from the view type that
     * onCreateViewHolder was given.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolderHeading) {

            holder.itemView.findViewById<MaterialTextView>(R.id.tvDeviceName).text = items[position].title

        } else if (holder is ItemHolderConnected) {

            // If devices, its first device or the name resource is null, the text is set to null
            // and the row shows no name.
            holder.itemView.findViewById<MaterialTextView>(R.id.tvDeviceName).text =
                items[position]?.devices?.first?.deviceNameResource?.let { holder.itemView.context.getString(it) }
            val tvForget = holder.itemView.findViewById<MaterialTextView>(R.id.tvForgot)
            // The callback runs before removeAt so that it gets the pair for the row that was
            // tapped. After removeAt, the rows below move up by one position.
            tvForget.setSingleOnClickListener {
                // Earlier removals shift rows, so use the holder's current position
                val currentPosition = holder.adapterPosition
                if (currentPosition == RecyclerView.NO_POSITION) return@setSingleOnClickListener
                onForgetClick?.invoke(items[currentPosition].devices!!)
                items.removeAt(currentPosition)
                notifyItemRemoved(currentPosition)
            }
        } else if (holder is ItemChromaHolderPaired) {

            // Unlike the connected branch, this one uses !!, so binding throws if the item has no
            // devices.
            holder.itemView.findViewById<MaterialTextView>(R.id.tvDeviceName).text =
                holder.itemView.context.getString(items[position].devices!!.first.deviceNameResource)
            val tvForget = holder.itemView.findViewById<MaterialTextView>(R.id.tvForgot)
            tvForget.setSingleOnClickListener {
                val currentPosition = holder.adapterPosition
                if (currentPosition == RecyclerView.NO_POSITION) return@setSingleOnClickListener
                onForgetClick?.invoke(items[currentPosition].devices!!)
                items.removeAt(currentPosition)
                notifyItemRemoved(currentPosition)
            }

            // Connecting leaves the list as it is; only forget taps remove rows.
            val btConnect = holder.itemView.findViewById<RazerButton>(R.id.btConnect)
            btConnect.setSingleOnClickListener {
                val currentPosition = holder.adapterPosition
                if (currentPosition == RecyclerView.NO_POSITION) return@setSingleOnClickListener
                onConnectClick?.invoke(items[currentPosition].devices!!)
            }

            // Hide the connect button while Bluetooth is switched off
            if (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled) {
                holder.itemView.findViewById<RazerButton>(R.id.btConnect).visibility = View.GONE
            } else {
                // This branch also runs when the device has no Bluetooth adapter at all, so the
                // button stays visible in that case.
                holder.itemView.findViewById<RazerButton>(R.id.btConnect).visibility = View.VISIBLE
            }
        }
        // The tag is set on every kind of row, headings included, so code that only has the view
        // can get back to its data item.
        holder.itemView.tag = items[position]

        android.util.Log.e("Homeadapter ", "onBindViewHolder " + position)

    }

    /**
     * The adapter keeps a reference to deviceList itself instead of copying it, so later forget
     * taps remove entries from that caller's list.
     */
    fun setItems(deviceList: ArrayList<SettingsDeviceData>) {
        items = deviceList
        notifyDataSetChanged()
    }

    inner class ItemHolderHeading(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }


    inner class ItemHolderConnected(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    inner class ItemChromaHolderPaired(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }
}
