package com.dorlaren.view.adapters

import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dorlaren.R
import com.dorlaren.model.ChromaKitMode
import com.dorlaren.utils.setSingleOnClickListener

/**
 * ChromaModeCarouselAdapter displays a list of ChromaKit modes.
 *
 * @property selectedMode Mode id of the currently selected mode (-1 for none)
 * @property itemClick Callback invoked when user selects a mode (mode, position)
 * @see ChromaKitMode for mode data structure
 */
internal class ChromaModeCarouselAdapter(var selectedMode: Int = -1, val itemClick: (ChromaKitMode, Int) -> Unit)
    : RecyclerView.Adapter<ChromaModeCarouselAdapter.ViewHolder>() {

    /**
     * Holds the list passed to setItems itself, so updateList and clearData also change the
     * caller's list.
     */
    private var items: ArrayList<ChromaKitMode> = arrayListOf()
    private var selectedPosition: Int = -1
    private var snapPos: Int = -1

    /**
     * Inner so a click can read items and write selectedMode of the adapter.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val modeIcon = itemView.findViewById<View>(R.id.ivMode) as ImageView

        init {
            itemView.setSingleOnClickListener {
                itemView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                // Set before itemClick runs, so the callback already sees the tapped mode in
                // selectedMode.
                selectedMode = items[absoluteAdapterPosition].modeId
                selectedPosition = absoluteAdapterPosition
                itemClick(items[absoluteAdapterPosition], absoluteAdapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.ck_item_chroma_mode_carousel, parent,
                    false
                )
        )

    fun setItems(items: ArrayList<ChromaKitMode>, selectedModeIndex: Int = 0) {
        this.items = items
        this.selectedPosition = selectedModeIndex
        notifyDataSetChanged()
    }

    fun updateList(newItems: ArrayList<ChromaKitMode>){
        // With no rows shown yet a full refresh is used; otherwise the list is replaced in place
        // and, when the size stays, only rows 0 to newItems.size - 1 are reported changed, e.g. 5
        // new items refresh rows 0..4.
        if(items.isEmpty()){
            items.addAll(newItems)
            notifyDataSetChanged()
        } else {
            // Copied first, since newItems may be the held list itself.
            val copy = ArrayList(newItems)
            val sameSize = copy.size == items.size
            items.clear()
            items.addAll(copy)
            if (sameSize) notifyItemRangeChanged(0, items.size) else notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.modeIcon.setImageResource(items[position].iconDefault)
        holder.modeIcon.contentDescription = items[position].chromaName

    }

    fun clearData() {
        items.clear()
        notifyDataSetChanged()
    }
}
