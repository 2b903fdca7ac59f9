package com.daltanor.commonbluetooth.base.custom

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton

/**
 * Rounded button of the permission dialog; the corner radius and colours come from the layout.
 */
class ChromaRoundedButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : MaterialButton(context, attrs)
