/*
 * Shows a single-choice settings list in which a check icon marks the selected item. Binding a row
 * records that row's index on the item and remembers the selected row's position. A tap on any
 * other row is passed to the registered OnItemClick, while a tap on the remembered row is ignored.
 */
package com.daltanor.audiocompanion.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.model.SettingsItem
import com.daltanor.commonbluetooth.base.bluetooth.view.dialog.setSingleOnClickListener

class SettingsItemAdapter(private var itemlist: ArrayList<SettingsItem>) :
    RecyclerView.Adapter<SettingsItemAdapter.ViewHolder>() {
    /**
     * Holds the position of the last row that was bound while selected; it stays -1 until such a
     * row is bound.
     */
    var lastCheckedPos = -1
    private var onItemItemClick: OnItemClick? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.item_list_common, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return itemlist.size
    }

    /**
     * Clears and refills the existing list object instead of replacing it, then redraws every row.
     */
    fun replaceAll(items: List<SettingsItem>) {
        itemlist.clear()
        itemlist.addAll(items)
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var nameText: TextView = view.findViewById<AppCompatTextView>(R.id.tvName)
        var iconSelected: ImageView = view.findViewById<AppCompatImageView>(R.id.ivSelected)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The item's index is set here while binding, so it only holds a position for rows that
        // have been displayed.
        itemlist[position].index = position
        holder.nameText.text = itemlist[position].name
        holder.iconSelected.visibility = if (itemlist[position].isSelected) View.VISIBLE else View.GONE
        if (itemlist[position].isSelected) {
            lastCheckedPos = position
        }
        holder.itemView.setSingleOnClickListener {
            // The position captured when the row was bound is compared with the selected one, so
            // tapping the row that is already selected sends no event.
            if(lastCheckedPos == position) {
                return@setSingleOnClickListener
            }
            onItemItemClick?.onItemClicked(itemlist[position])
        }
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    fun setSingleOnClickListener(onItemClick: OnItemClick) {
        this.onItemItemClick = onItemClick
    }

    interface OnItemClick {
        fun onItemClicked(item: SettingsItem)
    }


}
