/*
 * Holds one zone's title, its mode list, an index into that list, and an enabled flag.
 */
package com.dorlaren.model

import kotlinx.serialization.Serializable

@Serializable
data class ChromaZone(
    var title: String,
    var chromaModeList: ArrayList<ChromaKitMode>,
    var selectedModeIndex: Int = 0,
    var zoneIndexId: Int = 0,
    var isEnabled: Boolean = true
) : java.io.Serializable
