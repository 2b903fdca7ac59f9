/*
 * Drives a trash drop zone during drag-and-drop. While a drag hovers over the zone, the ivTrash
 * icon shows the enter shape. The dragged ImageView stays selected for the whole drag. A drop on
 * the zone is reported through DropListener only once the drag has ended, the icon is reset and
 * the zone is hidden again.
 */
package com.dorlaren.helper

import android.util.Log
import android.view.DragEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.dorlaren.R

class TrashDragListner(private var enterShape: Int, private var normalShape: Int,val dropListener: DropListener): View.OnDragListener {

    private var TAG = "TrashDragListener"
    /**
     * Set on ACTION_DROP and cleared on ACTION_DRAG_STARTED, so the ended handler calls onDroped
     * only when this drag landed on this zone.
     */
    private var hit: Boolean = false
    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        val layout = v as LinearLayout
        val img = layout.findViewById(R.id.ivTrash) as ImageView
        val dragTarget = event?.localState  as ImageView

        when (event.action) {

            DragEvent.ACTION_DRAG_STARTED ->{
                Log.d(TAG, "onDrag: ACTION_DRAG_STARTED")
                hit = false
                dragTarget.isSelected = true

            }
            DragEvent.ACTION_DRAG_ENTERED ->{
                layout.visibility = View.VISIBLE
                Log.d(TAG, "onDrag: ACTION_DRAG_ENTERED")
                img.setImageResource(enterShape)
            }
            DragEvent.ACTION_DRAG_EXITED ->{
                Log.d(TAG, "onDrag: ACTION_DRAG_EXITED")
                img.setImageResource(normalShape)
            }

            DragEvent.ACTION_DROP -> {
                Log.d(TAG, "onDrag: ACTION_DROP")
                hit = true
            }
            DragEvent.ACTION_DRAG_ENDED -> {
                Log.d(TAG, "onDrag: ACTION_DRAG_ENDED")
                dragTarget.isSelected = false
                img.setImageResource(normalShape)
                layout.visibility = View.GONE
                if(hit) {
                    dropListener.onDroped()
                }
            }
            else -> {
            }
        }
        // Returning true for every event keeps this view receiving the rest of the drag's events.
        return true
    }

    interface DropListener {
        fun onDroped()
    }
}
