/*
 * Displays BottomSheetListItem rows in a RecyclerView, each with a title, an optional icon and a
 * check mark for the selected entry. Items come in at construction or through setListItems, which
 * swaps the list and redraws every row. Each ViewHolder looks up its item in itemlist when tapped,
 * so the onItemItemClick callback sees the list the adapter holds at that moment. Taps on an
 * already selected row are dropped.
 */
package com.daltanor.audiocompanion.ui.ui.bottomSheetList

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.utils.setSingleOnClickListener

class BottomSheetListAdapter(
    private val context: Context,
    var itemlist: List<BottomSheetListItem>
) :
    RecyclerView.Adapter<BottomSheetListAdapter.ViewHolder>() {

    /**
     * Receives the tapped row's position and item; while it is null, taps have no effect.
     */
    var onItemItemClick: ((Int, BottomSheetListItem) -> Unit)? = null


    inner class ViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        init {
            // The position is read when the tap happens, not at bind time, so a recycled holder
            // reports the row it currently shows.
            view.setSingleOnClickListener {
                val item = itemlist[adapterPosition]
                when (item.isSelected) {
                    false -> {
                        onItemItemClick?.invoke(adapterPosition, item)
                    }
                    true -> {}
                }
            }
        }

        fun populate(item: BottomSheetListItem) {
            view.findViewById<MaterialTextView>(R.id.tvSettingsTitle).text = item.title
            view.findViewById<AppCompatImageView>(R.id.ivSelectedIcon).visibility = when (item.isSelected) {
                true -> View.VISIBLE
                false -> View.GONE
            }

            // A positive resource id shows the icon, and 0 or below hides it with GONE. Holders
            // are recycled, so both branches must set the visibility explicitly.
            if (item.resourceIcon > 0){
                view.findViewById<AppCompatImageView>(R.id.icon).visibility = View.VISIBLE
                view.findViewById<AppCompatImageView>(R.id.icon)
                    .setImageResource(item.resourceIcon)
            }else{
                view.findViewById<AppCompatImageView>(R.id.icon).visibility = View.GONE

            }

        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bottom_sheet_list, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.populate(itemlist[position])
    }

    fun setListItems(items:List<BottomSheetListItem>){
        this.itemlist = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemlist.size
    }
}
