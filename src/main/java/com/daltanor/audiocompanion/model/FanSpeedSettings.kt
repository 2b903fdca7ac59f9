/*
 * Fan speed levels, each pairing a device value with a label string resource.
 */
package com.daltanor.audiocompanion.model

import com.daltanor.audiocompanion.R

enum class FanSpeedSettings(@JvmField val value: Int, val resourceName: Int) {
    OFF(0, R.string.fan_speed_off),
    LOW(1, R.string.fan_speed_low),
    HIGH(2, R.string.fan_speed_high)
}
