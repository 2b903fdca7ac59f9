/*
 * Holds the settings of one lighting mode as a data class that can be stored both with
 * kotlinx.serialization and with Java serialization. After construction, callers can reassign the
 * var fields such as name, notification data, brightness and color selection. The id, icons and
 * list references stay fixed, though the list contents remain changeable.
 */
package com.dorlaren.model

import com.dorlaren.model.properties.ChromaModeProperty
import com.dorlaren.model.properties.ChromaPropertyLevels
import com.dorlaren.model.properties.WavePatterns
import kotlinx.serialization.Serializable

/**
 * Only the first ten parameters have no default. The rest default to notifications off and
 * unchecked, MEDIUM brightness, user color mode on, position 0, an empty class name and no wave
 * patterns, so kotlinx decoding accepts input that omits them.
 */
@Serializable
data class ChromaKitMode(
    var notificationEnabled: Boolean,
    val modeId: Int,
    var chromaName: String,
    val iconDashboard: Int,
    val iconDefault: Int,
    val iconSelected: Int,
    val colors: ArrayList<Int>,
    val intensities: ArrayList<Int>,
    val modeProperties: ArrayList<ChromaModeProperty>,
    val isSelectable: Boolean,
    var notificationData: ChromaNotificationProperty = ChromaNotificationProperty(
        showNotification = false,
        isNotificationChecked = false,
    ),
    var ledBrightness: ChromaPropertyLevels = ChromaPropertyLevels.MEDIUM,
    val hasFirmwareColor: Boolean = false,
    val hasUserSelection: Boolean = false,
    var isUserColorModeActivated: Boolean = true,
    var isSecondColorIsMuted: Boolean = false,
    var selectedColorPosition: Int = 0,
    var classNameToMatch: String = "",
    var supportedWavePatterns: WavePatterns? = null,
) : java.io.Serializable

/*
    ChromaKitMode Attribute Guide
        - hasFirmwareColor:
            - true if a mode has pre-defined colors
        - hasUserSelection:
            - true if mode uses custom color
 */
