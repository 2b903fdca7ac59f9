package com.daltanor.audiocompanion.ui.ui

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * The on/off switch of the option and settings rows.
 */
class RazerSwitch(context: Context, attrs: AttributeSet) : SwitchMaterial(context, attrs)
