/*
 * Shows a list of settings rows in a RecyclerView, each with a title, optional subtitle and
 * description, a switch or a navigation image, and a forget card. Callers change the list through
 * removeItem and addOrudpate, which also notify the RecyclerView, and every bind reads all view
 * state from the item at that position. Row clicks and switch changes pass through the holders,
 * which look up the current item by adapter position and hand it to the onItemClick or
 * onItemToggle callbacks the owner sets.
 */
package com.daltanor.audio.kitty.presentation.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import com.daltanor.audiocompanion.model.SettingsData
import com.daltanor.audiocompanion.ui.ui.RazerSwitch
import com.daltanor.audiocompanion.utils.SortSettings
import com.daltanor.audiocompanion.utils.setSingleOnClickListener
import com.daltanor.hazel.R
import java.util.Collections

class SettingsAdapter(
    var items: ArrayList<SettingsData>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var selectedPosition = 0
    var onItemClick: ((item: SettingsData) -> Unit)? = null
    var onItemToggle: ((item: SettingsData, toggle: Boolean) -> Unit)? = null
    /**
     * viewType is ignored, so every row is inflated from the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ItemHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_settings, parent, false)
        )

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Does nothing when no item has the id; when several share it, only the first is removed.
     */
    fun removeItem(itemId: Int) {
        if (items.map { it.id }.contains(itemId)) {
            items.remove(items.first { it.id == itemId })
            notifyDataSetChanged()
        }
    }

    /**
     * A matching id is replaced where it stands, and the list is not re-sorted. Only a new id is
     * appended and then sorted with SortSettings.
     */
    fun addOrudpate(settingsItem: SettingsData) {
        var index = -1
        // The last item with a matching id is the one replaced
        items.forEachIndexed { i, item ->
            if (item.id == settingsItem.id) {
                Log.e("before forEachIndexed", " ${item.id} ${item.settingsTitle}")
                index = i
                return@forEachIndexed
            }
        }
        if (index != -1) {
            // Removing and re-inserting at the same index keeps the row's position, so notifying
            // that one row is enough.
            items.removeAt(index)
            items.add(index, settingsItem)
            notifyItemChanged(index)
            return
        }
        items.add(settingsItem)
        Collections.sort(items, SortSettings())
        // Sorting can move any row, so the whole list is rebound.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.findViewById<MaterialTextView>(com.daltanor.audiocompanion.R.id.tvSettingsTitle).text =
            items[position].settingsTitle
        holder.itemView.findViewById<AppCompatImageView>(com.daltanor.audiocompanion.R.id.ivOptionRight)
            .setImageResource(items[position].settingsNavImage)
        // The subtitle is hidden only when it is null, while the description below is also hidden
        // when it is empty.
        holder.itemView.findViewById<MaterialTextView>(com.daltanor.audiocompanion.R.id.tvSettingsSubTitle).visibility =
            if (items[position].settingsSubTitle == null) View.GONE else View.VISIBLE
        holder.itemView.findViewById<MaterialTextView>(com.daltanor.audiocompanion.R.id.tvSettingsSubTitle).text =
            items[position].settingsSubTitle
        holder.itemView.findViewById<MaterialTextView>(com.daltanor.audiocompanion.R.id.tvSettingsDes).visibility =
            if (items[position].settingsDescription.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.itemView.findViewById<MaterialTextView>(com.daltanor.audiocompanion.R.id.tvSettingsDes).text =
            items[position].settingsDescription
        holder.itemView.findViewById<RazerSwitch>(com.daltanor.audiocompanion.R.id.switchRight).visibility =
            if (items[position].isSwitchEnabled) View.VISIBLE else View.GONE
        holder.itemView.findViewById<RazerSwitch>(com.daltanor.audiocompanion.R.id.switchRight).isChecked =
            items[position].isSwitchChecked
        // The navigation image shows only when both the switch and the description are hidden. For
        // example, a row with isSwitchEnabled true, or with a non-empty description, gets no
        // image.
        holder.itemView.findViewById<AppCompatImageView>(com.daltanor.audiocompanion.R.id.ivOptionRight).visibility =
            if (holder.itemView.findViewById<RazerSwitch>(com.daltanor.audiocompanion.R.id.switchRight).visibility != View.VISIBLE && holder.itemView.findViewById<MaterialTextView>(
                    com.daltanor.audiocompanion.R.id.tvSettingsDes
                ).visibility != View.VISIBLE
            ) View.VISIBLE else View.GONE

        holder.itemView.findViewById<MaterialCardView>(com.daltanor.audiocompanion.R.id.cvForget).apply {
            visibility = if (items[position].showForget) View.VISIBLE else View.GONE
        }
    }
    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // getOrNull drops clicks that arrive when the holder has no valid position.
            itemView.setSingleOnClickListener { items.getOrNull(adapterPosition)?.let { onItemClick?.invoke(it) } }
            itemView.findViewById<RazerSwitch>(com.daltanor.audiocompanion.R.id.switchRight)
                .setOnCheckedChangeListener { _, toggle ->
                    // A row without a position (removed, not yet laid out) is skipped, and so is
                    // binding the item's own state.
                    val item = items.getOrNull(adapterPosition) ?: return@setOnCheckedChangeListener
                    // Binding sets isChecked to the item's stored value, which fires this
                    // listener. The equality check keeps such binds from reaching onItemToggle.
                    if (item.isSwitchChecked == toggle) return@setOnCheckedChangeListener
                    // The item is updated before the callback, so a later rebind shows the new
                    // state even if the owner does nothing.
                    item.isSwitchChecked = toggle
                    onItemToggle?.invoke(item, toggle)
                }
        }
    }
}
