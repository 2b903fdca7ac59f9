/*
 * Builds a rounded card button whose content comes from an inflated layout holding a label, an
 * optional right-hand image and a padded container. Every constructor calls init, which inflates
 * the layout, reads the styled attributes into fields and pushes them onto those child views and
 * onto the card itself. Afterwards the setters change only the label or image directly, so the
 * fields keep the values read at construction.
 */
package com.daltanor.audiocompanion.ui.ui

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import com.daltanor.audiocompanion.R
import com.daltanor.commonbluetooth.base.bluetooth.view.dialog.setSingleOnClickListener

class RoundedButton : MaterialCardView {
    private var drawableResId = 0
    private var cornerRadius = 0f
    private var paddingLeftRight = 0f
    private var paddingTopBottom = 0f
    private var textSize = 0f
    private var textColor = Color.WHITE
    private var bgColor = Color.GRAY
    private var text: String? = ""
    /**
     * Only zero versus non-zero matters: zero centers the label, and any other value aligns it to
     * the start.
     */
    private var gravity = 0
    /**
     * Zero selects the medium text appearance, and any other value selects the bold one.
     */
    private var style = 0
    /**
     * Int.MAX_VALUE leaves the label's line count effectively unlimited when the attribute is
     * absent.
     */
    private var maxLines = Int.MAX_VALUE

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) { // Load attributes
        // Inflated before attributes are read, because the findViewById lookups below need the
        // label, image and container to exist.
        LayoutInflater.from(context).inflate(R.layout.layout_rounded_button, this)
        // defStyle is passed as the default style attribute, with no fallback style resource.
        val array = getContext().obtainStyledAttributes(
            attrs, R.styleable.RoundedButton, defStyle, 0
        )
        drawableResId = array.getResourceId(R.styleable.RoundedButton_drawableRightResId, 0)
        text = array.getString(R.styleable.RoundedButton_text)
        gravity = array.getInt(R.styleable.RoundedButton_textGravity, 0)
        style = array.getInt(R.styleable.RoundedButton_textStyle, 0)
        paddingLeftRight =
            array.getDimension(R.styleable.RoundedButton_roundedPaddingLeftRight, 0f)
        textSize =
            array.getDimension(R.styleable.RoundedButton_roundedTextSize, 0f)
        paddingTopBottom =
            array.getDimension(R.styleable.RoundedButton_roundedPaddingTopBottom, 0f)
        cornerRadius =
            array.getDimension(R.styleable.RoundedButton_roundedCornerRadius, 0f)
        bgColor = array.getColor(
            R.styleable.RoundedButton_roundedBgColor,
            ContextCompat.getColor(context, R.color.colorAccent)
        )
        textColor = array.getColor(
            R.styleable.RoundedButton_roundedTextColor,
            ContextCompat.getColor(context, R.color.colorDarkJungleGreen)
        )
        maxLines = array.getInt(R.styleable.RoundedButton_android_maxLines, Int.MAX_VALUE)
        array.recycle()
        // The text appearance is set before the explicit color and size below, so those values
        // override it.
        if(style == 0) {
            findViewById<AppCompatTextView>(R.id.label).setTextAppearance(R.style.RoundBtnTextMedium)
        }else{
            findViewById<AppCompatTextView>(R.id.label).setTextAppearance(R.style.RoundBtnTextBold)
        }
        // A resource id of 0, the attribute default, hides the image.
        findViewById<AppCompatImageView>(R.id.drawableRight).visibility = if(drawableResId != 0) VISIBLE else GONE
        findViewById<AppCompatImageView>(R.id.drawableRight).setImageResource(drawableResId)
        findViewById<AppCompatTextView>(R.id.label).text = text
        findViewById<AppCompatTextView>(R.id.label).setTextColor(textColor)
        // Zero, the attribute default, keeps the size from the text appearance; any other value is
        // already in pixels.
        if(textSize != 0f)
            findViewById<AppCompatTextView>(R.id.label).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        findViewById<AppCompatTextView>(R.id.label).maxLines = maxLines
        findViewById<AppCompatTextView>(R.id.label).gravity = if(gravity == 0) (Gravity.CENTER) else (Gravity.START)
        // The float pixel paddings are truncated, so 12.7px becomes 12px on each side.
        findViewById<ConstraintLayout>(R.id.container).setPadding(paddingLeftRight.toInt(), paddingTopBottom.toInt(), paddingLeftRight.toInt(), paddingTopBottom.toInt())
        setCardBackgroundColor(bgColor)
        setRadius(cornerRadius)
    }

    fun setText(text: String) {
        findViewById<AppCompatTextView>(R.id.label).text = text
    }

    fun setText(text: Spannable) {
        findViewById<AppCompatTextView>(R.id.label).text = text
    }

    fun setTextColor(@ColorInt color: Int) {
        findViewById<AppCompatTextView>(R.id.label).setTextColor(color)
    }
    /**
     * Registers on the right-hand image only, through setSingleOnClickListener, and passes the
     * clicked view to the callback.
     */
    fun setRightDrawableClickListener(onSingleClick:(View)->Unit){
        val view = findViewById<AppCompatImageView>(R.id.drawableRight)
        view.setSingleOnClickListener {
            onSingleClick(it)
        }
    }

    /**
     * Accepts null or any CharSequence; Kotlin picks the String or Spannable overload instead when
     * the argument's static type matches one of them.
     */
    fun setText(concat: CharSequence?) {
        findViewById<AppCompatTextView>(R.id.label).text = concat
    }
}
