/*
 * RecyclerView item animator that slides added items down from one item-height above their slot
 * and slides removed items upward by their height. Both animations run for 400 ms with
 * accelerate-decelerate easing. Move and change animations are left to DefaultItemAnimator.
 */
package com.daltanor.audiocompanion.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

class SlideDownItemAnimator : DefaultItemAnimator(){
    override fun animateAdd(holder: RecyclerView.ViewHolder?): Boolean {
        holder!!.let {
            it.itemView.apply {
                // The offset is applied before animating so the item starts fully above its slot;
                // an unmeasured view with height 0 shows no slide.
                translationY = -height.toFloat()

                // Cancels any running view Animation so it does not fight the property animation
                // that follows.
                clearAnimation()
                animate()
                    .translationY(0f)
                    .setDuration(400L)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .setListener(
                        object : AnimatorListenerAdapter(){
                            override fun onAnimationEnd(animation: Animator) {
                                super.onAnimationEnd(animation)
                                // Tells RecyclerView the add is finished; without this call the
                                // animator would keep treating the holder as animating.
                                dispatchAddFinished(holder)
                            }
                        }
                    )
                    .start()

            }
        }

        // Returning false means runPendingAnimations is not requested, because the animation has
        // already started here.
        return false
    }

    override fun animateRemove(holder: RecyclerView.ViewHolder?): Boolean {
        holder!!.let {
            it.itemView.apply {
                clearAnimation()
                animate()
                    .translationY(-height.toFloat())
                    .setDuration(400L)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            // Signals the end of the removal so RecyclerView can drop or recycle
                            // the view.
                            dispatchRemoveFinished(holder)
                        }
                    })
                    .start()


            }
        }
        return  false
    }
}
