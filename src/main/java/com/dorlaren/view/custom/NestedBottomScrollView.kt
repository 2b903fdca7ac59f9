/*
 * A NestedScrollView that reports its new bottom coordinate through onNestedLayoutChange whenever
 * a layout pass moves that edge.
 */
package com.dorlaren.view.custom

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView
import timber.log.Timber

class NestedBottomScrollView(context: Context, attrs: AttributeSet?) : NestedScrollView(context, attrs) {
    private var prevBottom = 0
    var onNestedLayoutChange: ((bottomy: Int) -> Unit)? = null
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // prevBottom starts at 0, so the first layout with a non-zero bottom fires. Passes with an
        // unchanged bottom do not.
        if(prevBottom != b){
            // bottom edge changed
            onNestedLayoutChange?.invoke(b)
        }
        prevBottom = b
        Timber.e("changed $changed , l $l, t $t, r $r, b $b ${prevBottom}")
    }
}
