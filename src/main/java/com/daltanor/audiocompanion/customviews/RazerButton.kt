/*
 * Builds a card-style button by inflating one text view into itself and styling it from XML
 * attributes. It then forwards text, color, icon and selected-state changes to that inner view.
 * The constructor reads the attributes into fields, and only then does addTextView apply them.
 * Setters called after construction talk to the inner view directly.
 */
package com.daltanor.audiocompanion.customviews

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import com.daltanor.audiocompanion.R

class RazerButton(context: Context, attributeSet: AttributeSet) : MaterialCardView(context, attributeSet) {
    var text: String? = ""
        set(value) {
            field = value
            button?.text = value
        }
    private val mInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var button: TextView? = null
    private var textStyle = R.style.Amelia_Button_Text
    private var roundedTextColorSelector: Int? = null
    private var textColor = Color.BLACK
    private var drawableLeft: Int = -1
    private var textSize : Float = 12f
    private var textGravity: Int = 0
    init {
        val array = context.obtainStyledAttributes(attributeSet, R.styleable.RazerButton)
        text = array.getString(R.styleable.RazerButton_text)
        textStyle = array.getResourceId(R.styleable.RazerButton_roundedTextStyle, R.style.Amelia_Button_Text)
        // An absent attribute yields -1, which addTextView treats as no selector, so the
        // constructor never leaves this null.
        roundedTextColorSelector =array.getResourceId(R.styleable.RazerButton_roundedTextColorSelector, -1)
        textColor = array.getColor(R.styleable.RazerButton_textColor, Color.BLACK)
        // Falls back to the _12sp resource, so the field default of 12f is always replaced during
        // construction.
        textSize = array.getDimension(R.styleable.RazerButton_textSize, context.resources.getDimension(R.dimen._12sp))
        drawableLeft = array.getResourceId(R.styleable.RazerButton_icon, -1)
        textGravity = array.getInt(R.styleable.RazerButton_textGravity, 0)
        array.recycle()
        addTextView()
        cardElevation = 0f
    }

    fun setTextColor(textColor : Int){
        button?.setTextColor(textColor)
    }

    private fun addTextView() {
        // Inflated without attaching, so the returned root is added exactly once, at the end,
        // after it is configured.
        val buttonView = mInflater.inflate(R.layout.layout_button_text, this, false)
        button = buttonView.findViewById(R.id.btText) as TextView?
        button?.setTextAppearance(textStyle)
        if(drawableLeft != -1){
            button?.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context,drawableLeft),null,null,null)
            button?.compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen._16dp)
        }

        button?.text = text
        // textSize is a raw pixel dimension read from attributes
        button?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        button?.setTextColor(textColor)
        roundedTextColorSelector?.let {
            if(it != -1){
                // When a selector is given, it replaces the plain textColor set just above, and
                // the same states also tint the left icon.
                button?.setTextColor(resources.getColorStateList(it, null))
                button?.compoundDrawableTintList = resources.getColorStateList(it, null)
            }
        }
        // Zero means keep whatever gravity the inflated layout defines.
        if(textGravity != 0 ){
            button?.gravity = textGravity
        }
        addView(buttonView)
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // Mirroring the state lets a color selector on the inner text react to selection.
        button?.isSelected = selected
    }

    fun setIconResource(@DrawableRes iconRes: Int) {
        button?.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, iconRes), null, null, null)
    }
}
