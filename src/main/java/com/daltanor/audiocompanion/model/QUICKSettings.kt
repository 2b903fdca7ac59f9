/*
 * Quick settings choices, each pairing a device value with a label string resource.
 */
package com.daltanor.audiocompanion.model

import com.daltanor.audiocompanion.R

enum class QUICKSettings(@JvmField val value: Int, val resourceName: Int) {
    OFF(0, R.string.quick_settings_off),
    GAMING_MODE(1, R.string.quick_settings_gaming_mode)
}
