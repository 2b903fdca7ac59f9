/*
 * Holds a selected ColorPattern, which the code does not require to be in patternList.
 */
package com.dorlaren.model.properties

import java.io.Serializable

@kotlinx.serialization.Serializable
data class WavePatterns(
    var selectedPattern: ColorPattern,
    val patternList: ArrayList<ColorPattern>
) : Serializable
