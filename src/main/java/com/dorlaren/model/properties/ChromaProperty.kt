/*
 * Names the property kinds used as ChromaModeProperty ids.
 */
package com.dorlaren.model.properties

enum class ChromaProperty {
    COLOR_LIBRARY,
    BRIGHTNESS,
    DIRECTION_LEFT,
    DIRECTION_ALL,
    DIRECTION_IN_OUT,
    SPEED,
    SPEED_5,
    PULSESPEED
}
