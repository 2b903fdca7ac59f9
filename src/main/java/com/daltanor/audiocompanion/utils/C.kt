package com.daltanor.audiocompanion.utils

import android.graphics.Color
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.audiocompanion.model.devices.Hazel
import com.daltanor.audiocompanion.model.devices.HazelKitty
import com.daltanor.audiocompanion.model.devices.HazelWhite

object C {
    /** Whether the staging servers are used while the "staging" preference is unset. */
    @JvmField
    val isStagingDefault = false

    /** A battery level at or below this (percent) gets the low battery notification. */
    const val BATTERY_NOTIFY_BELOW_PERCENTAGE = 20

    /** Every device the app can add, one instance each. */
    @JvmField
    val supportedDevices: List<BluetoothDevice> = listOf(Hazel(), HazelWhite(), HazelKitty())

    /** The default colours of a many-colour effect. */
    @JvmField
    val CHROMA_COLORS = intArrayOf(Color.RED, Color.rgb(255, 128, 0), Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA)
}
