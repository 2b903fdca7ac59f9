/*
 * Binds a fixed list of device pairs to rows of a RecyclerView. Each row shows only the first
 * device of its pair, and a tap hands the whole pair to an optional listener. The list is given at
 * construction and never replaced here, so its size is the item count.
 */
package com.daltanor.audiocompanion.ui.switchlist

import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.model.devices.BluetoothDevice

class SwitchListAdapter(
    private val values: List<Pair<BluetoothDevice, BluetoothDevice>>,
    private val listener: SelectionListener? = null
) : RecyclerView.Adapter<SwitchListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_switch_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values[position]
        // The row text is the first device's runtime class simple name, a colon, then its address.
        holder.idView.text = item.first.javaClass.simpleName + ":" + item.first.address
        // The pair is stored as the view's tag, so the click handler reads whichever item was last
        // bound to the recycled view instead of a captured position.
        holder.idView.tag = item
        holder.idView.setOnClickListener {
            // With no listener, taps do nothing; the cast is unchecked and relies on the tag set
            // just above.
            listener?.itemSelected(it.tag as Pair<BluetoothDevice, BluetoothDevice>)
        }
    }
    interface SelectionListener {
        fun itemSelected(value: Pair<BluetoothDevice, BluetoothDevice>)
    }
    override fun getItemCount(): Int = values.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val idView: TextView = view.findViewById(R.id.item_number)

        override fun toString(): String {
            return super.toString() + " '" + idView.text + "'"
        }
    }
}
