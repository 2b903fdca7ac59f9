/*
 * Pairs a property id with its name, an Int value, and optional colors.
 */
package com.dorlaren.model.properties

import java.io.Serializable

@kotlinx.serialization.Serializable
data class ChromaModeProperty(
    val id: ChromaProperty,
    var modeName: String,
    var value: Int = 0,
    var colors: ArrayList<Int>? = null
) :
    Serializable
