package com.daltanor.audiocompanion.utils

import android.content.res.Resources
import com.daltanor.audiocompanion.R

/**
 * The skin of each device. Every device in the tree uses the app theme.
 */
object DeviceThemeUtils {
    fun styleFor(deviceId: Int): Int = R.style.AppTheme

    fun applyTheme(theme: Resources.Theme, deviceId: Int) {
        theme.applyStyle(styleFor(deviceId), true)
    }
}
