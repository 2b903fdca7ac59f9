/*
 * Centres the first and last items of a RecyclerView by padding its ends. Whenever item 0 or the
 * last item is measured, the padding on that item's side becomes half the space the item leaves
 * free along the orientation axis. reverseLayout swaps which side each item pads.
 * onAttachedToWindow must store the RecyclerView before any measuring, because the padding is
 * written there. On an empty layout, onLayoutChildren measures item 0 up front so its padding is
 * set before the parent's layout pass.
 */
package com.dorlaren.helper

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber

class ZoneLayoutManager(context: Context, orientation:Int, reverseLayout: Boolean) : SmoothLayoutManager(
    context,
    orientation,
    reverseLayout
) {
    /**
     * Assigned in onAttachedToWindow; measureChildWithMargins reads it, so attachment must come
     * first.
     */
    private lateinit var recyclerView: RecyclerView
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        if (state != null) {
            // With no children yet and a non-empty adapter, item 0 is fetched, measured to set its
            // edge padding and returned to the recycler.
            if (childCount == 0 && state.itemCount > 0 && recycler!=null) {
                val child = recycler.getViewForPosition(0)
                measureChildWithMargins(child, 0, 0)
                recycler.recycleView(child)
            }
        }
        super.onLayoutChildren(recycler, state)
    }

    override fun measureChildWithMargins(child: View, widthUsed: Int, heightUsed: Int) {
        val lp = child.layoutParams as RecyclerView.LayoutParams
        val position = lp.absoluteAdapterPosition
        super.measureChildWithMargins(child, widthUsed, heightUsed)
        // Only the two end items change padding. With a single item both checks hold, so that
        // child pads both ends.
        if (position == 0 || position == (itemCount - 1)) {
            when (orientation) {
                HORIZONTAL -> {
                    // Width 1080 with a child 600 wide gives (1080 - 600) / 2 = 240. A child wider
                    // than the layout gets 0 through coerceAtLeast.
                    val newPadding = ((width - child.measuredWidth) / 2).coerceAtLeast(0)
                    Timber.e("measureChildWithMargins $newPadding")
                    // Without reverse layout item 0 pads the start and the last item pads the end;
                    // the else branch swaps the two sides.
                    if (!reverseLayout) {
                        if(position == 0) {
                            // Each call passes the current values of the other three sides, so the
                            // start and end updates don't overwrite each other.
                            recyclerView.setPaddingRelative(
                                newPadding,
                                recyclerView.paddingTop,
                                recyclerView.paddingEnd,
                                recyclerView.paddingBottom
                            )
                        }

                        if(position == (itemCount - 1)) {
                            recyclerView.setPaddingRelative(
                                recyclerView.paddingStart,
                                recyclerView.paddingTop,
                                newPadding,
                                recyclerView.paddingBottom
                            )
                        }
                    } else {
                        if(position == 0) {
                            recyclerView.setPaddingRelative(
                                recyclerView.paddingStart,
                                recyclerView.paddingTop,
                                newPadding,
                                recyclerView.paddingBottom
                            )
                        }
                        if(position == (itemCount - 1)) {
                            recyclerView.setPaddingRelative(
                                newPadding,
                                recyclerView.paddingTop,
                                recyclerView.paddingEnd,
                                recyclerView.paddingBottom
                            )
                        }
                    }
                }
                VERTICAL -> {
                    // Same rule on the vertical axis: height 2000 with a child 500 high gives 750
                    // of top or bottom padding.
                    val newPadding = ((height - child.measuredHeight) / 2).coerceAtLeast(0)
                    if (!reverseLayout) {
                        if(position == 0) {
                            recyclerView.setPaddingRelative(
                                recyclerView.paddingStart,
                                newPadding,
                                recyclerView.paddingEnd,
                                recyclerView.paddingBottom
                            )
                        }
                        if(position == (itemCount - 1)) {
                            recyclerView.setPaddingRelative(
                                recyclerView.paddingStart,
                                recyclerView.paddingTop,
                                recyclerView.paddingEnd,
                                newPadding
                            )
                        }
                    } else {
                        // In reverse vertical layout item 0 sits at the bottom, so it gets bottom
                        // padding and the last item gets top padding.
                        if(position == 0) {
                            recyclerView.setPaddingRelative(
                                recyclerView.paddingStart,
                                recyclerView.paddingTop,
                                recyclerView.paddingEnd,
                                newPadding
                            )
                        }
                        if(position == (itemCount - 1)) {
                            recyclerView.setPaddingRelative(
                                recyclerView.paddingStart,
                                newPadding,
                                recyclerView.paddingEnd,
                                recyclerView.paddingBottom
                            )
                        }
                    }
                }
            }
        }


    }
    override fun onAttachedToWindow(view: RecyclerView) {
        // Keeps the RecyclerView whose padding measureChildWithMargins changes.
        recyclerView = view
        super.onAttachedToWindow(view)

    }
}
