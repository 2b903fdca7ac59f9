/*
 * A horizontal RecyclerView that shows its items as a carousel. initialize installs the layout
 * manager, the spacing decoration and the adapter. A data observer then pads both sides so that
 * the first child can be centred. When a caller invokes onScrollChanged, each child's ivMode image
 * is rescaled and faded along a Gaussian curve of its distance from the view's horizontal middle.
 * Each time scrolling comes to rest, onScrollSnap is called with this view.
 */
package com.dorlaren.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dorlaren.R
import com.dorlaren.helper.CarouselDecoration
import com.dorlaren.helper.ChromaModeLayoutManager
import com.dorlaren.helper.SmoothLayoutManager
import kotlin.math.pow
import timber.log.Timber

class HorizontalCarouselRecyclerView(context: Context, attrs: AttributeSet) :
    RecyclerView(context, attrs) {
    private var isScrolledBySystem: Boolean = false
    private var snapPosition = RecyclerView.NO_POSITION
    var onScrollSnap: ((RecyclerView) -> Unit)? = null

    /**
     * The observer is registered on the adapter here, so call this before the data changes that
     * should trigger padding. Each call adds one more CarouselDecoration.
     */
    fun <T : ViewHolder> initialize(newAdapter: Adapter<T>) {
        layoutManager =
            ChromaModeLayoutManager(context, HORIZONTAL, false).setSpeedOfSmooth(SmoothLayoutManager.DEFAULT_MILLIS_PER_INCH)
        // Children may draw into the side padding set by the observer, so items stay visible while
        // scrolling through it.
        clipToPadding = false

        val space = resources.getDimensionPixelSize(R.dimen._30dp)
        addItemDecoration(CarouselDecoration(space))
        newAdapter.registerAdapterDataObserver(observer)
        adapter = newAdapter
        // ALLOW lets the layout manager restore its saved scroll position as soon as the adapter
        // is attached.
        adapter?.stateRestorationPolicy = Adapter.StateRestorationPolicy.ALLOW
        setItemAnimator(null)
    }

    private val observer: AdapterDataObserver = object : AdapterDataObserver() {
        override fun onChanged() {

            // Posting waits until after layout, so width and the first child are measured. With no
            // children, getChildAt(0) is null, and the resulting exception is caught below.
            post {
                try {
                    // pad both sides so the first item can sit in the middle of the list
                    val prefpadding = width / 2 - getChildAt(0).width / 2
                    // Example: a 1080 px list whose first child is 300 px wide gets 390 px on each
                    // side. Only a full onChanged notification re-runs this; range inserts and
                    // removals do not.
                    setPadding(prefpadding, 0, prefpadding, 0)
                    Timber.e("testing registerAdapterDataObserver $prefpadding")
                } catch (e: Exception) {
                    e.printStackTrace()
                    Timber.e("testing registerAdapterDataObserver $Unit")
                }
            }
        }
    }


    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        when (state) {
            SCROLL_STATE_DRAGGING -> println("Scrolling now")
            SCROLL_STATE_IDLE -> {
                Timber.e("testing SCROLL_STATE_IDLE ")
                // Fires every time scrolling stops, whether it ended after a drag or a fling.
                onScrollSnap?.invoke(this)
            }
        }
    }

    /**
     * Nothing here runs on its own; the caller must invoke this on each scroll. Every child is
     * expected to contain an R.id.ivMode view.
     */
    fun onScrollChanged() {
        post {
            for (pos in 0 until childCount) {
                val child = getChildAt(pos)
                val ivMode = child.findViewById<ImageView>(R.id.ivMode)
                // The centre is in this view's coordinates, which is the space getGaussianScale
                // compares against width / 2.
                val childCenter = (child.left + child.right) / 2

                // items closer to the middle of the list are drawn larger
                val prefScale = getGaussianScale(childCenter, 1f, 0.4f, 150.0)

                // alpha follows a narrower curve, shifted down by half
                val prefAlphaScale = getGaussianScale(
                    childCenter,
                    1f,
                    0.4f,
                    100.0
                ) - .5f

                Timber.e("testing onScrollChanged  pos $pos centerx $prefAlphaScale value $prefScale")
                // Example: a centred child gets scale 1.4 and alpha 0.9. At 150 px off centre,
                // scale is about 1.24 and alpha about 0.63. Far away, scale tends to 1.0 and alpha
                // to 0.5.
                adjustView(ivMode, prefScale, prefAlphaScale)
            }
        }
    }

    /**
     * Only the image inside the item is transformed, so the item's own layout size and spacing
     * stay unchanged.
     */
    private fun adjustView(child: View, scaleValue: Float, alphaPercent: Float) {
        child.setAlpha(alphaPercent)
        child.setScaleX(scaleValue)
        child.setScaleY(scaleValue)
    }

    /**
     * Gaussian curve over the distance of [valueX] from the list's center:
     * middle + maxScale * e^(-distance^2 / (2 * spreadFactor^2)).
     */
    private fun getGaussianScale(
        valueX: Int, middle: Float, maxScale: Float, spreadFactor: Double
    ): Float {
        // The result runs from middle, for children far from the centre, up to middle + maxScale
        // at the exact centre. A larger spreadFactor makes the fall-off slower.
        return (middle + maxScale * Math.pow(
            Math.E,
            -(valueX - width / 2).toDouble().pow(2.0) / (2 * spreadFactor.pow(2.0))
        )).toFloat()
    }
}
