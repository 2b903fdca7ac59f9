package com.dorlaren.view.fragments

import com.dorlaren.model.ChromaConfiguration
import com.dorlaren.model.ChromaKitMode
import com.dorlaren.model.ChromaNotificationProperty

/**
 * Implemented by the activity that hosts the picker (ChromaPickerFragment or ChromaPickerDialog).
 */
interface ChromaPickerCommunicator {
    fun setNotification(notificationProperty: ChromaNotificationProperty)

    fun onClose(chromaConfiguration: ChromaConfiguration)

    /**
     * The selected mode of the zone at [zoneIndex] (of the configuration's zone list) changed: another
     * mode was chosen, or its colours, brightness, speed or direction.
     */
    fun onChromaModeChanged(chromaConfiguration: ChromaConfiguration, zoneIndex: Int, chromaKitMode: ChromaKitMode)
}
