/*
 * Shows a list of quick-connect hosts as rows with a name, a tick and a spinner, and tracks one
 * selected row index. A tap on a row redraws the previously selected row, hands the tapped host to
 * onItemItemClick, stores the new index and redraws that row. Each row's icons follow its host's
 * connection state. setNewList swaps in a new host list and index and rebinds every row, while
 * setIndex only moves the stored index.
 */
package com.daltanor.audiocompanion.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.model.QuickConnectHost
import com.daltanor.audiocompanion.ui.ui.DottedProgressBar
import kotlinx.android.extensions.LayoutContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class QuickConnectAdapter(
    private var hosts: List<QuickConnectHost>,
    private var selectedIndex: Int
) : RecyclerView.Adapter<QuickConnectAdapter.QuickConnectViewHolder>() {

    /**
     * Optional callback given the tapped host. When null, a tap still moves the selection and
     * redraws both rows.
     */
    var onItemItemClick: ((QuickConnectHost) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuickConnectViewHolder =
        QuickConnectViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_smart_link, parent, false)
        )


    override fun onBindViewHolder(holder: QuickConnectViewHolder, position: Int) {
        holder.populate(hosts[position].hostName)
    }

    override fun getItemCount(): Int = hosts.size


    /**
     * Declared inner so its click handler can read hosts and selectedIndex and call the adapter's
     * notify methods.
     */
    inner class QuickConnectViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        init {

            containerView.setOnClickListener{
                // A row that is leaving the list has no position to select.
                if (this@QuickConnectViewHolder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // Order matters here. The old index is redrawn before it is overwritten, and the
                // callback sees the tapped host before the index moves. For example, with row 2
                // selected, a tap on row 5 redraws row 2, passes hosts[5] to the callback, sets
                // selectedIndex to 5 and redraws row 5.
                notifyItemChanged(selectedIndex)

                onItemItemClick?.invoke(hosts[this@QuickConnectViewHolder.adapterPosition])

                selectedIndex = this@QuickConnectViewHolder.adapterPosition
                notifyItemChanged(selectedIndex)
            }
        }

        fun populate(deviceName:String){
            containerView.findViewById<MaterialTextView>(R.id.tvAudioSource).text = deviceName

            // Only alpha changes, so the tick and the spinner keep their layout space in every
            // state. Connected shows only the tick, connecting shows only the spinner, and any
            // other state hides both.
            when(hosts[adapterPosition].connectionState){
                QuickConnectHost.CONNECTION_STATE.CONNECTION_CONNECTED -> {
                    containerView.findViewById<AppCompatImageView>(R.id.ivTick).alpha  = 1F
                    containerView.findViewById<DottedProgressBar>(R.id.spinner).alpha = 0F
                    // Launching on Dispatchers.Main posts the same alpha values to run again on
                    // the main thread after the current bind returns.
                    GlobalScope.launch(Dispatchers.Main) {
                        containerView.findViewById<AppCompatImageView>(R.id.ivTick).alpha = 1F
                        containerView.findViewById<DottedProgressBar>(R.id.spinner).alpha = 0F
                    }
                }
                QuickConnectHost.CONNECTION_STATE.CONNECTION_CONNECTING -> {
                    containerView.findViewById<DottedProgressBar>(R.id.spinner).alpha = 1F
                    containerView.findViewById<AppCompatImageView>(R.id.ivTick).alpha  = 0F
                    GlobalScope.launch(Dispatchers.Main) {
                        containerView.findViewById<DottedProgressBar>(R.id.spinner).alpha = 1F
                        containerView.findViewById<AppCompatImageView>(R.id.ivTick).alpha = 0F
                    }
                }
                else -> {
                    containerView.findViewById<DottedProgressBar>(R.id.spinner).alpha = 0F
                    containerView.findViewById<AppCompatImageView>(R.id.ivTick).alpha  = 0F
                    GlobalScope.launch(Dispatchers.Main) {
                        containerView.findViewById<DottedProgressBar>(R.id.spinner).alpha = 0F
                        containerView.findViewById<AppCompatImageView>(R.id.ivTick).alpha = 0F
                    }
                }
            }
        }

    }


    /**
     * Replaces the list and the selected index together, then rebinds all rows, since any row may
     * have changed.
     */
    fun setNewList(hosts: List<QuickConnectHost>, selectedIndex: Int) {
        this.hosts = hosts
        this.selectedIndex = selectedIndex
        notifyDataSetChanged()
    }
    /**
     * No row is redrawn here. The next tap notifies this stored index as the old selection.
     */
    fun setIndex(newIndex:Int) {
        selectedIndex = newIndex
    }

}
