/*
 * Holds the zone list, the selected zone index (default 0) and the library colour list,
 * serializable by kotlinx and Java.
 */
package com.dorlaren.model

import java.util.ArrayList
import kotlinx.serialization.Serializable

@Serializable
data class ChromaConfiguration(
    var chromaZoneList: ArrayList<ChromaZone>,
    var selectedZoneIndex: Int = 0,
    var commonLibColorList: ArrayList<Int>
) : java.io.Serializable
