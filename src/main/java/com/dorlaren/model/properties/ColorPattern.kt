/*
 * Defines five fixed color sequences, each tagged with an id from 1 to 5; the id is one more than
 * the ordinal (0 to 4). Colors are parsed from ARGB hex strings when the enum first loads. Because
 * Color.parseColor throws on malformed input, one bad string would break the whole class
 * initialization.
 */
package com.dorlaren.model.properties

import android.graphics.Color

enum class ColorPattern(val id: Int, val colors: IntArray) {
    /**
     * Seven colors, the longest sequence.
     */
    PATTERN_1(
        1, intArrayOf(
            Color.parseColor("#FFFF1010"),
            Color.parseColor("#FFFF8000"),
            Color.parseColor("#FFEFFF00"),
            Color.parseColor("#FF00FF00"),
            Color.parseColor("#FF00FFFF"),
            Color.parseColor("#FF1858FF"),
            Color.parseColor("#FFFF18FF")
        )
    ),
    PATTERN_2(
        2, intArrayOf(
            Color.parseColor("#FF000000"),
            Color.parseColor("#FFFFD500"),
            Color.parseColor("#FF000000"),
            Color.parseColor("#FF44D62C"),
            Color.parseColor("#FF000000")
        )
    ),
    PATTERN_3(
        3, intArrayOf(
            Color.parseColor("#FF000000"),
            Color.parseColor("#FF44D62C"),
            Color.parseColor("#FF000000")
        )
    ),
    PATTERN_4(
        4, intArrayOf(
            Color.parseColor("#FFFF1010"),
            Color.parseColor("#FFFFE000")
        )
    ),
    /**
     * A single color, so it is a one-element array.
     */
    PATTERN_5(
        5, intArrayOf(
            Color.parseColor("#FF44D62C")
        )
    )
}
