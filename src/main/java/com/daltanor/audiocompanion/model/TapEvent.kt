/*
 * Lists the kinds of tap gesture, each carrying the string resource id used as its on-screen
 * label.
 */
package com.daltanor.audiocompanion.model

import com.daltanor.audiocompanion.R

enum class TapEvent (val resourceLabel: Int) {
    SINGLETAP(R.string.single_press),
    DOUBLETAP(R.string.double_tap),
    TRIPLETAP(R.string.triple_tap),
    HOLD2SEC(R.string.hold_2_sec),
    TRIPLEHOLD(R.string.triple_tap_hold_2_sec),
    DOUBLEHOLD(R.string.double_tap_hold_2_sec)
}
