/*
 * A KeyboardView that, after the framework draws the keys, paints app drawables over the delete
 * and done keys. Each drawable is stretched to fill its key's bounds.
 */
package com.dorlaren.view.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.dorlaren.R

open class KeyBoardView(context: Context, attrs: AttributeSet) :
    KeyboardView(context, attrs) {

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val keyboard: Keyboard = keyboard
        val keys = keyboard.keys
        // Only each key's first code is checked. Keys with other codes keep the look drawn by
        // super.onDraw.
        for (key in keys) {
            when (key.codes[0]) {
                Keyboard.KEYCODE_DELETE -> {
                    // The drawable is loaded again on every draw. Its bounds are in keyboard
                    // coordinates, so it covers the key face already painted.
                    val drawable: Drawable = ContextCompat.getDrawable(
                        context,
                        R.drawable.ck_key_back_space
                    ) as Drawable
                    drawable.setBounds(
                        key.x, key.y, key.x + key.width, key.y + key.height
                    )
                    drawable.draw(canvas)
                }

                Keyboard.KEYCODE_DONE -> {
                    val drawable: Drawable = ContextCompat.getDrawable(context, R.drawable.ck_key_enter) as Drawable
                    drawable.setBounds(
                        key.x, key.y, key.x + key.width, key.y + key.height
                    )
                    drawable.draw(canvas)
                }
            }
        }
    }
}
