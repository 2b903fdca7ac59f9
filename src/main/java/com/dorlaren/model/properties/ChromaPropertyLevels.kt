/*
 * Three levels, each with display text matching its constant name.
 */
package com.dorlaren.model.properties

enum class ChromaPropertyLevels(
    val text: String
) {
    LOW("LOW"),
    MEDIUM("MEDIUM"),
    HIGH("HIGH")
}
