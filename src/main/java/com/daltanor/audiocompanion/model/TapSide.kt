/*
 * Names which side, left or right, a tap applies to.
 */
package com.daltanor.audiocompanion.model

enum class TapSide {
    LEFT,
    RIGHT
}
