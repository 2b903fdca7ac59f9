/*
 * Feeds a RecyclerView of home-screen options from a mutable list of OptionItem, picking one of
 * four row layouts per item from its isThx, isBuyFilters and isChromaDownLoad flags. Binding
 * stores each item in its row's tag. The holders' listeners are attached once, when each holder is
 * created, and read the current item back from that tag before passing clicks and switch changes
 * to callbacks the owner sets. addWithPriority and removeFeature keep rows ordered by the ordinal
 * of each item's Features id. The ignore methods raise ignoreEvents for a short window, and
 * normal-row switch changes during it are dropped.
 */
package com.daltanor.audiocompanion.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.model.Features
import com.daltanor.audiocompanion.model.OptionItem
import com.daltanor.audiocompanion.ui.ui.RazerSwitch
import com.daltanor.audiocompanion.utils.setSingleOnClickListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeOptionAdapter(private var items: ArrayList<OptionItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Callbacks are set by the owner through the setters below. While one is null, the event it
     * would carry is dropped without notice.
     */
    private var onItemClick: ((OptionItem) -> Unit)? = null
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder. Both methods
     * must agree on these values.
     */
    private val TYPE_CHROMA = 1
    private val TYPE_THX = 2
    private val TYPE_BUY_FILTERS = 3
    private var TYPE_NORMAL = 0
    private var onItemSwitch: ((OptionItem) -> Unit)? = null

    private var onItemThxSwitch: ((Boolean, OptionItem) -> Unit)? = null
    /**
     * Receives the list size after each addWithPriority call, whether that call inserted or
     * replaced.
     */
    private var onDashboardItemAddedRemoved: ((dashboardItemSize: Int) -> Unit)? = null

    /**
     * Read by ItemHolder's switch listener, and cleared by the coroutines the ignore methods
     * start. While it is true, a normal-row toggle is dropped before the item is touched.
     */
    @Volatile
    var ignoreEvents = false

    public fun getOnItemThxSwitch(): ((Boolean, OptionItem) -> Unit)? {
        return this.onItemThxSwitch
    }

    public fun setOnItemThxSwitch(onItemSwitch: ((Boolean, OptionItem) -> Unit)?) {
        this.onItemThxSwitch = onItemSwitch
    }


    public fun getOnItemClick(): ((OptionItem) -> Unit)? {
        return this.onItemClick
    }

    public fun setOnItemClick(onItemClick: ((OptionItem) -> Unit)?) {
        this.onItemClick = onItemClick
    }

    public fun getOnItemSwitch(): ((OptionItem) -> Unit)? {
        return this.onItemSwitch
    }

    public fun setOnItemSwitch(onItemSwitch: ((OptionItem) -> Unit)?) {
        this.onItemSwitch = onItemSwitch
    }

    public fun getOnDashboardItemAddedRemoved(): ((dashboardItemSize: Int) -> Unit)? {
        return this.onDashboardItemAddedRemoved
    }

    public fun setOnDashboardItemAddedRemoved(onDashboardItemAddedRemoved: ((dashboardItemSize: Int) -> Unit)?) {
        this.onDashboardItemAddedRemoved = onDashboardItemAddedRemoved
    }

    /**
     * Appends at the end with a full refresh, whatever the item's ordinal. Mixing it with
     * addWithPriority can leave the list out of the order that the ordinal scans rely on.
     */
    public fun add(

        addItem: OptionItem,
    ) {

        items.add(addItem)
        this.notifyDataSetChanged()
    }

    /**
     * Scans the list in ascending ordinal order. It stops at the first equal ordinal, which is
     * replaced in place, or at the first greater one, which marks where the new item is inserted.
     * Example: with ordinals [1, 3, 5], adding 4 inserts at index 2, and adding 3 replaces index
     * 1.
     */
    public fun addWithPriority(addItem: OptionItem) {
        var index = 0
        var alreadyFound = false
        for (item in items) {
            if (item.id.ordinal > addItem.id.ordinal)
                break

            if (item.id.ordinal == addItem.id.ordinal) {
                alreadyFound = true
                break
            }
            index++
        }

        // A replace sends a change notice so the existing row is rebound, rather than an insert
        // notice that would shift rows.
        if (alreadyFound) {
            items.removeAt(index)
            items.add(index, addItem)
            notifyItemChanged(index)

        } else {
            items.add(index, addItem)
            notifyItemInserted(index)
        }

        onDashboardItemAddedRemoved?.invoke(items.size)


    }

    /**
     * Any type not matched below falls back to the normal layout and holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_NORMAL) {
            val v =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_home_options, parent, false)
            return ItemHolder(v)
        } else if (viewType == TYPE_CHROMA) {
            val v =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_home_download_chroma, parent, false)
            return ItemChromaHolder(v)
        } else if (viewType == TYPE_THX) {
            val v =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_home_options_thx, parent, false)
            return ItemThxHolder(v)
        } else if (viewType == TYPE_BUY_FILTERS) {
            val v =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_home_options_filters, parent, false)
            return ItemFilterHolder(v)
        }
        val v =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_home_options, parent, false)
        return ItemHolder(v)

    }

    /**
     * Precedence is THX, then buy-filters, then chroma. An item flagged both isThx and
     * isBuyFilters gets TYPE_THX.
     */
    override fun getItemViewType(position: Int): Int {
        if (
            items[position].isChromaDownLoad ||
            items[position].isThx ||
            items[position].isBuyFilters
        ) {
            if (items[position].isThx)
                return TYPE_THX
            return if (items[position].isBuyFilters) {
                TYPE_BUY_FILTERS
            } else
                TYPE_CHROMA
        } else
            return TYPE_NORMAL

    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The tag is the only link from a row's listeners to its current item. Recycled holders
        // therefore always act on whatever was bound last.
        holder.itemView.tag = items[position]
        if (holder is ItemHolder) {
            holder.itemView?.findViewById<AppCompatImageView>(R.id.ivOptionLeft)
                ?.setImageResource(items[position].optionImage)
            holder.itemView?.findViewById<MaterialTextView>(R.id.tvOptionTitle)
                ?.setText(items[position].optionTitle)
            holder.itemView?.findViewById<MaterialTextView>(R.id.tvOptionDescription)
                ?.setText(items[position].optionDescription)
            // An empty description is removed from the layout, not just blanked.
            holder.itemView?.findViewById<MaterialTextView>(R.id.tvOptionDescription)
                ?.visibility =
                if (items[position].optionDescription.isEmpty()) View.GONE else View.VISIBLE

            holder.itemView.findViewById<RazerSwitch>(R.id.switchRight).visibility =
                if (items[position].isSwitchEnabled)
                    View.VISIBLE
                else
                    View.GONE
            // Setting the checked state here fires the switch listener, which returns early
            // because the item already holds this state.
            holder.itemView.findViewById<RazerSwitch>(R.id.switchRight)
                .setChecked(items[position].isSwitchChecked)

            // A checked row shows a full-opacity icon with a white title. An unchecked row shows a
            // half-alpha icon with colorWhite50.
            if (items[position].isSwitchChecked) {
                holder.itemView.findViewById<AppCompatImageView>(R.id.ivOptionLeft)
                    ?.setAlpha(1f)
                holder.itemView?.findViewById<MaterialTextView>(R.id.tvOptionTitle)
                    ?.setTextColor(
                        ContextCompat.getColor(
                            holder.itemView.context,
                            R.color.colorWhite
                        )
                    )
            } else {
                holder.itemView.findViewById<AppCompatImageView>(R.id.ivOptionLeft)
                    ?.setAlpha(0.5f)
                holder.itemView?.findViewById<MaterialTextView>(R.id.tvOptionTitle)
                    ?.setTextColor(
                        ContextCompat.getColor(
                            holder.itemView.context,
                            R.color.colorWhite50
                        )
                    )
            }
        } else if (holder is ItemChromaHolder) {
            holder.itemView?.findViewById<AppCompatImageView>(R.id.ivOptionLeft)
                ?.setImageResource(items[position].optionImage)
            holder.itemView?.findViewById<MaterialTextView>(R.id.tvOptionTitle)
                ?.setText(items[position].optionTitle)
            holder.itemView?.findViewById<MaterialTextView>(R.id.tvOptionDescription)
                ?.setText(items[position].optionDescription)


        } else if (holder is ItemThxHolder) {
            holder.itemView?.findViewById<MaterialTextView>(R.id.tvOptionTitleForHeight)
                ?.text = items[position].optionTitle
            holder.itemView?.findViewById<MaterialTextView>(R.id.tvOptionDescriptionForHeight)
                ?.text =
                items[position].optionDescription
            // Fires ItemThxHolder's listener, which ignores it because the state already matches
            // the item.
            holder.itemView?.findViewById<RazerSwitch>(R.id.switchRight)
                ?.setChecked(items[position].isThxSwitchChecked)
        } else if (holder is ItemFilterHolder) {
            holder.itemView?.findViewById<AppCompatImageView>(R.id.ivOptionLeft)
                ?.setImageResource(items[position].optionImage)
            holder.itemView?.findViewById<MaterialTextView>(R.id.tvOptionTitle)
                ?.setText(items[position].optionTitle)
        }
        Log.e("Homeadapter ", "onBindViewHolder " + position)
    }

    /**
     * Uses the same ordered scan as addWithPriority and removes only an exact ordinal match. When
     * the feature is absent, nothing changes and no notice is sent.
     */
    fun removeFeature(eqSettings: Features) {
        var index = 0
        var alreadyFound = false
        for (item in items) {
            if (item.id.ordinal > eqSettings.ordinal)
                break

            if (item.id.ordinal == eqSettings.ordinal) {
                alreadyFound = true
                break
            }
            index++
        }

        if (alreadyFound) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Each call starts its own coroutine, which waits and then clears the flag on the main thread.
     * Overlapping calls do not extend each other. Example: this call at t=0 followed by the 100 ms
     * one at t=0.5 s leaves the flag false from about t=0.6 s, not t=1 s.
     */
    fun ignreToggleEventFor1sec() {
        ignoreEvents = true
        GlobalScope.launch(Dispatchers.IO) {
            delay(1000)
            withContext(Dispatchers.Main) {
                ignoreEvents = false
            }

        }
    }

    /**
     * This function will ignore the events temporarily for timeout
     * */
    fun ignoreToggleEventsFor500Sec() {
        // Clears the flag after 200 ms, with the same overlap behaviour as
        // ignreToggleEventFor1sec.
        ignoreEvents = true
        GlobalScope.launch(Dispatchers.IO) {
            delay(200)
            withContext(Dispatchers.Main) {
                ignoreEvents = false
            }

        }
    }

    /**
     * This function will ignore the events temporarily for timeout of 200ms
     * */
    fun ignoreToggleEventsFor300Sec() {
        ignoreEvents = true
        GlobalScope.launch(Dispatchers.IO) {
            delay(200)
            withContext(Dispatchers.Main) {
                ignoreEvents = false
            }

        }
    }

    /**
     * This function will ignore the events temporarily for timeout of 100ms
     * */
    fun ignoreToggleEventsFor100Sec() {
        ignoreEvents = true
        GlobalScope.launch(Dispatchers.IO) {
            delay(100)
            withContext(Dispatchers.Main) {
                ignoreEvents = false
            }

        }
    }

    var pair: Pair<Long, Features>? = null
    /**
     * Starts at time 0, so the first toggle of any item always passes the 100 ms check in
     * ItemHolder. The placeholder item only fills the pair's second slot.
     */
    var lastSwitchPair: Pair<Long, OptionItem> = Pair(0, OptionItem(Features.ANC_SETTINGS, 0, "", ""))

    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // A row tap reaches onItemClick only when its switch is hidden, or when its id is one
            // of the features listed below or has "CHROMA" in its name. A tap on any other row
            // with a visible switch does nothing. Any exception, such as a failed tag cast, is
            // only printed.
            itemView.setOnClickListener {
                try {
                    Log.e("Homeadapter ", "setOnClickListener " + adapterPosition)
                    val item = it.tag as OptionItem
                    if (
                        it.findViewById<RazerSwitch>(R.id.switchRight).visibility != View.VISIBLE ||
                        item.id == Features.CHROMA_SETTINGS ||
                        item.id == Features.SMART_LINK ||
                        item.id == Features.LIGHTING_SETTINGS ||
                        item.id.name.contains("CHROMA") ||
                        item.id == Features.FAN_SPEED
                    ) {
                        onItemClick?.invoke(item)

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }


            }
            // The checks run in a fixed order: the ignore window, then the binding echo, then the
            // item update, then the enabled and timing checks.
            itemView.findViewById<RazerSwitch>(R.id.switchRight)
                .setOnCheckedChangeListener { _, isChecked ->
                    try {
                        if (ignoreEvents) {
                            Log.e("data_", "ignore too fast event")
                            return@setOnCheckedChangeListener
                        }
                        Log.e("Homeadapter ", "setOnCheckedChangeListener " + adapterPosition)

                        val item = itemView.tag as OptionItem
                        // Binding sets the switch to the item's own state; that is no change.
                        if (item.isSwitchChecked == isChecked) return@setOnCheckedChangeListener
                        // The item is updated before the enabled and timing checks. Its flag
                        // therefore follows the switch even when onItemSwitch is not called.
                        item.isSwitchChecked = isChecked
                        if (item.isSwitchEnabled) {
                            // Drops a second toggle of the same feature within 100 ms of the last
                            // one passed on. Example: one passed at t=1000 and another at t=1080
                            // gives 80 < 100, so the second is dropped. Toggles of other features
                            // are not blocked.
                            if (
                                lastSwitchPair.second != null &&
                                lastSwitchPair.second.id == item.id &&
                                System.currentTimeMillis() - lastSwitchPair.first < 100
                            ) {
                                Log.e("data_", "ingoring too fast click")
                                return@setOnCheckedChangeListener
                            }

                            // Only toggles that get through are recorded, so a dropped toggle does
                            // not restart the 100 ms window.
                            lastSwitchPair = Pair(System.currentTimeMillis(), item)


                            onItemSwitch?.invoke(item)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }


        }
    }

    inner class ItemThxHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Passes the new checked state along with the item, so the owner does not need to read
            // it back from the item.
            itemView.findViewById<RazerSwitch>(R.id.switchRight)
                .setOnCheckedChangeListener { buttonView, isChecked ->

                    Log.i("HomeOptionAdapter ", "[ItemThxHolder] THX init")

                    try {
                        // Every change is forwarded with no ignoreEvents or timing check, except
                        // binding the item's own state. A failed tag cast is caught and only printed.
                        val item = itemView.tag as OptionItem
                        if (item.isThxSwitchChecked == isChecked) return@setOnCheckedChangeListener
                        item.isThxSwitchChecked = isChecked
                        onItemThxSwitch?.invoke(isChecked, item)
                    } catch (e: Exception) {
                        (e.printStackTrace())
                    }

                }
        }
    }

    inner class ItemFilterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Every tap on a buy-filters row is forwarded with the item from the tag. No switch or
            // feature check applies.
            itemView.setSingleOnClickListener {
                val item = it.tag as OptionItem
                onItemClick?.invoke(item)
            }

        }
    }


    inner class ItemChromaHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Every tap on a chroma download row is forwarded the same way as on a buy-filters
            // row. The owner tells the two apart by the item it receives.
            itemView.setSingleOnClickListener {
                val item = it.tag as OptionItem
                onItemClick?.invoke(item)
            }

        }
    }

}
