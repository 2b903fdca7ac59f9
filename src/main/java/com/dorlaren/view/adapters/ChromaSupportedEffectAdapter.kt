/*
 * Shows the enabled zones of a caller's list as selectable text rows. setItems and updateItems
 * keep the full list in tempItems and copy its enabled entries into items, and items drives the
 * rows. hidePosition and enablePosition take indexes into the full list: they flip isEnabled
 * there, then remove or insert the matching row in items, found by title. Selection is a row index
 * set by changeSelectedPosition or updateItems and drawn in onBindViewHolder; clicks only report
 * the zone and row to itemClick.
 */
package com.dorlaren.view.adapters

import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorlaren.R
import com.dorlaren.model.ChromaZone
import com.dorlaren.utils.setSingleOnClickListener
import com.google.android.material.textview.MaterialTextView

/**
 * ChromaSupportedEffectAdapter displays a list of ChromaSDK zones.
 * Applies haptic feedback on selection.
 *
 * @property selectedMode Index of initially selected effect (-1 for none)
 * @property itemClick Callback invoked when user selects effect (zone, position)
 * @see ChromaZone for zone data structure
 */
internal class ChromaSupportedEffectAdapter(var selectedMode: Int = -1, val itemClick: (ChromaZone, Int) -> Unit)
    : RecyclerView.Adapter<ChromaSupportedEffectAdapter.ViewHolder>() {

    private var items: ArrayList<ChromaZone> = arrayListOf()
    private var tempItems: ArrayList<ChromaZone> = arrayListOf()
    /**
     * Copied from selectedMode once at construction, so later changes to selectedMode do not move
     * the highlight.
     */
    private var selectedPosition: Int = selectedMode

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val btEffects: MaterialTextView = itemView.findViewById(R.id.btStandBy)

        init {
            itemView.setSingleOnClickListener {
                // Disabled rows ignore the click and give no haptic feedback.
                if (!items[absoluteAdapterPosition].isEnabled) return@setSingleOnClickListener
                itemView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                itemClick(items[absoluteAdapterPosition], absoluteAdapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.ck_item_supported_effects, parent,
                    false
                )
        )

    fun setItems(items: ArrayList<ChromaZone>) {
        // Replaces what items held.
        this.items.clear()
        this.items.addAll(getFilteredZoneList(zone = items))
        // Holds the caller's list itself, not a copy, so hidePosition and enablePosition change
        // isEnabled on the caller's zone objects.
        this.tempItems = items
        notifyDataSetChanged()
    }

    /**
     * Keeps enabled zones in their original order; for example, [A on, B off, C on] gives [A, C].
     */
    private fun getFilteredZoneList(zone: ArrayList<ChromaZone>): List<ChromaZone> {
        val filterList = mutableListOf<ChromaZone>()
        zone.forEach {
            if (it.isEnabled) {
                filterList.add(it)
            }
        }
        return filterList
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.btEffects.text = items[position].title
        holder.btEffects.contentDescription = items[position].title
        // Selection is matched by row index in items, not by zone.
        holder.btEffects.isSelected = position == selectedPosition
        holder.itemView.isEnabled = items[position].isEnabled
        holder.itemView.visibility = if (!items[position].isEnabled) View.GONE else View.VISIBLE
    }

    fun getSelectedPosition() = selectedPosition

    fun changeSelectedPosition(index: Int) {
        selectedPosition = index
        notifyDataSetChanged()
    }

    fun hidePosition(index: Int) {
        tempItems[index].isEnabled = false
        // Matches by title, so the first row with that title is removed; if no row matches,
        // nothing changes.
        val indexOf = items.indexOf(items.firstOrNull { it.title == tempItems[index].title })
        if (indexOf != -1) {
            items.removeAt(indexOf)
            notifyItemRemoved(indexOf)
        }
    }

    fun enablePosition(index: Int) {
        tempItems[index].isEnabled = true
        val indexOf = items.indexOf(items.firstOrNull { it.title == tempItems[index].title })
        items.ensureCapacity(tempItems.size)
        if (indexOf == -1) {
            // The full-list index is used as the row index: with full [A, B, C] and rows [A, C],
            // enabling 1 inserts B at row 1. An index past the last row appends instead.
            if (index < items.size) {
                items.add(index, tempItems[index])
            } else {
                items.add(tempItems[index])
            }
            notifyItemInserted(items.indexOf(tempItems[index]))
        }
    }

    fun updateItems(items: ArrayList<ChromaZone>, selectedIndex: Int) {
        this.items.clear()
        this.items.addAll(getFilteredZoneList(zone = items))
        this.tempItems = items
        this.selectedPosition = selectedIndex
        notifyDataSetChanged()
    }

    /**
     * Adds a row only; tempItems is unchanged, and index must lie in 0..items.size.
     */
    fun addZone(index: Int, zone: ChromaZone) {
        this.items.add(index, zone)
        notifyItemInserted(index)
    }
}
