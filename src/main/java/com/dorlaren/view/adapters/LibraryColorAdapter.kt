/*
 * Shows a fixed-length row of slots in a RecyclerView: an optional mute toggle, an optional
 * hue-gradient swatch, the color swatches, one add slot and blank fillers up to max_size.
 * getItemViewType maps each position to a slot type, and onCreateViewHolder builds a holder for
 * that type. onBindViewHolder colors the swatches by subtracting factor from the position. Every
 * holder's click handler records selectedPosition and forwards the event to listener, and remove
 * later uses that recorded position. The items list is kept by reference; insert grows it and
 * setItems replaces it.
 */
package com.dorlaren.view.adapters

import android.content.Context
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorlaren.R
import com.dorlaren.utils.HUE_COLORS_INT
import com.dorlaren.utils.getHexString
import com.dorlaren.utils.setSingleOnClickListener
import timber.log.Timber

class LibraryColorAdapter(
    private val context: Context,
    private var items: ArrayList<Int>,
    private var max_size: Int = 7,
    private var haveMute: Boolean = true,
    private var have7color: Boolean = true,

    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Number of leading slots (mute, audio) shown before the color items
    private var factor = 0
    var listener: OnItemClickListener? = null
    /**
     * Adapter position of the last tapped or long-pressed slot of any type. remove subtracts
     * factor from it to find the color index, so it only maps to a color when a swatch was the
     * last slot touched.
     */
    private var selectedPosition = 0
    private var enableMte = false
    /**
     * Only position 0 is redrawn, and only when a mute slot exists, because only the HEaderHolder
     * binding reads enableMte.
     */
    var enableMute: Boolean
        get() = enableMte
        set(hasMute) {
            enableMte = hasMute
            if (haveMute) {
                notifyItemChanged(0)
            }
        }

    fun setClickListener(onItemClickListener: OnItemClickListener?) {
        listener = onItemClickListener
    }

    init {
        setFactor()
    }

    /**
     * Adds to factor instead of assigning it, so callers reset factor to 0 first. With both flags
     * true factor becomes 2, and the first color sits at position 2.
     */
    private fun setFactor() {
        if (haveMute) factor++
        if (have7color) factor++
    }

    /**
     * Toggling a leading slot shifts every color position by one, so the whole list is rebound
     * rather than a single item.
     */
    fun setHasMute(hasMute: Boolean) {
        haveMute = hasMute
        factor = 0
        setFactor()
        notifyDataSetChanged()
    }

    fun setHas7color(has7color: Boolean) {
        have7color = has7color
        factor = 0
        setFactor()
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onClick(color: Int, position: Int)
        fun onAdd(position: Int)
        fun onLongClick(view: View)
        fun onMute(position: Int)
        fun onAudio(position: Int)
    }

    /**
     * The values only need to be distinct; TYPE_AUDIO is the hue-gradient slot.
     */
    private var TYPE_MUTE = 0
    private val TYPE_AUDIO = 4
    private val TYPE_ADD = 1
    private val TYPE_ITEM = 2
    private val TYPE_DUMMY = 3


    /**
     * Every type except TYPE_AUDIO inflates the same swatch layout. The holders differ only in the
     * image and click wiring set in their init blocks, and any unmatched type becomes a
     * DummyHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_ITEM) {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.ck_item_lib_color, parent, false)
            return ItemHolder(v)
        } else if (viewType == TYPE_MUTE) {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.ck_item_lib_color, parent, false)
            return HEaderHolder(v)
        } else if (viewType == TYPE_AUDIO) {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.ck_item_lib_audio, parent, false)
            return AudioHolder(v)
        }
        else if (viewType == TYPE_ADD) {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.ck_item_lib_color, parent, false)
            return AddHolder(v)
        } else {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.ck_item_lib_color, parent, false)
            return DummyHolder(v)
        }

    }

    override fun getItemViewType(position: Int): Int {

        // Slot order: mute at 0, then the hue swatch (at 0 without mute), then colors, one add slot,
        // and dummies to fill. With both leading slots, 3 colors and max_size 7, that gives 0 mute,
        // 1 audio, 2–4 colors, 5 add, 6 dummy.
        val item = if (position == 0 && (haveMute)) TYPE_MUTE
        else if (position == (if (haveMute) 1 else 0) && (have7color)) TYPE_AUDIO
        else if (position == 0 && !haveMute && !have7color && items.size == 0) TYPE_ADD
        else if (((items.size) + factor) > position) TYPE_ITEM
        else if (((items.size) + factor) == position) TYPE_ADD
        else TYPE_DUMMY
        Timber.e("getItemViewType  factor=${factor} pos=${position}  item= ${item}  itemSize=${items.size}")
        return item
    }

    /**
     * The count is max_size whatever the list size. With max_size 7, factor 2 and 4 colors,
     * positions 0–5 are filled and position 6 is the add slot; with 5 colors there is no add slot
     * at all.
     */
    override fun getItemCount() = max_size


    override fun onBindViewHolder(item: RecyclerView.ViewHolder, position: Int) {
        Timber.e("onBindViewHolder pos=${position}  item= ${item}")

        if (item is ItemHolder) {
            // mutate() gives this view its own drawable, so recoloring does not change other
            // swatches that share the background. The casts assume a StateListDrawable whose first
            // two children are GradientDrawables, and they throw otherwise. Position 3 with factor
            // 2 shows items[1].
            val bgShape = item.colorIcon.background.mutate() as StateListDrawable
            val bgShapeContainerState =
                bgShape.constantState as DrawableContainer.DrawableContainerState
            val bgDrawables = bgShapeContainerState.children
            val defaultStateDrawable = bgDrawables[0] as GradientDrawable
            val highlightedStateDrawable = bgDrawables[1] as GradientDrawable
            defaultStateDrawable.setColor(items[position - factor])
            highlightedStateDrawable.setColor(items[position - factor])
            item.colorIcon.contentDescription=getHexString(items[position - factor])
        }
        if (item is HEaderHolder) {
            item.colorIcon
                .alpha = (if (enableMte) 1.0F else 0.3F)
            item.colorIcon.contentDescription=if(enableMte)context.resources.getString(R.string.cd_mute_on) else context.resources.getString(R.string.cd_mute_off)

        }
    }

    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val colorIcon: ImageView = itemView.findViewById(R.id.ivColor)

        init {
            colorIcon.setSingleOnClickListener {
                run {
                    // Uses the same position-minus-factor mapping as binding to pass the tapped
                    // color.
                    selectedPosition = absoluteAdapterPosition
                    listener?.onClick(items[absoluteAdapterPosition - factor], absoluteAdapterPosition)
                }
            }
            colorIcon.setOnLongClickListener(object :View.OnLongClickListener{
                override fun onLongClick(view: View): Boolean {

                    selectedPosition = absoluteAdapterPosition
                    listener?.onLongClick(view)
                    // Returning true consumes the long press, so the single-click handler does not
                    // also run for the same touch.
                    return true
                }

            })
        }
    }

    inner class HEaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val colorIcon: ImageView = itemView.findViewById(R.id.ivColor)

        init {
            // The mute icon is set once here; binding only changes its alpha and description.
            colorIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ck_ic_mute_round
                )
            )
            colorIcon.setSingleOnClickListener {
                selectedPosition = absoluteAdapterPosition
                listener?.onMute(absoluteAdapterPosition)
            }
        }
    }

    inner class AudioHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val colorIcon: ImageView = itemView.findViewById(R.id.ivColor)

        init {
            // The gradient runs left to right through HUE_COLORS_INT and serves as this slot's
            // image.
            val shape = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                HUE_COLORS_INT
            )
            shape.cornerRadius = 50F
            shape.setStroke(3, -0x1);
            colorIcon.setImageDrawable(shape)

            colorIcon.setSingleOnClickListener {
                selectedPosition = absoluteAdapterPosition
                listener?.onAudio(absoluteAdapterPosition)
            }
        }
    }

    inner class AddHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val colorIcon: ImageView = itemView.findViewById(R.id.ivColor)

        init {
            colorIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ck_ic_add_circle_outline
                )
            )
            colorIcon.contentDescription=colorIcon.context.getString(R.string.cd_add_color)
            colorIcon.setSingleOnClickListener {
                selectedPosition = absoluteAdapterPosition
                listener?.onAdd(absoluteAdapterPosition)
            }
        }
    }

    inner class DummyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    /**
     * A null color is ignored. The two notified positions start at the old add slot, which now
     * shows the new color, and include the next slot, which becomes the add slot. With factor 2
     * and 3 colors, the insert makes the size 4, and positions 5 and 6 are refreshed.
     */
    fun insert(color: Int?) {
        color?.let {

            items.add(items.size, it)
            notifyItemRangeChanged(factor + items.size - 1, 2)
        }
        Timber.e("libraryColorList ${items.size}")
    }


    /**
     * The caller's list is stored, not copied, so later insert and remove calls also change the
     * caller's list. A null argument leaves the current items in place.
     */
    fun setItems(colors: ArrayList<Int>?) {
        colors?.let {
            items = it
            notifyDataSetChanged()
        }
    }


    /**
     * Removes and returns the color at selectedPosition - factor; with selectedPosition 4 and
     * factor 2 that is items[2]. The full rebind afterwards redraws the shifted colors, the add
     * slot and the dummies.
     */
    fun remove(): Int {
        val item=items.removeAt(selectedPosition - factor)
        notifyItemRemoved(selectedPosition)
        notifyDataSetChanged()
        return item
    }

}
