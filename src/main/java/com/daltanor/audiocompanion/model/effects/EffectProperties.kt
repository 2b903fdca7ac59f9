package com.daltanor.audiocompanion.model.effects

/**
 * Customisations a device allows on its effects. Stored by ordinal: append only.
 */
enum class EffectProperties {
    PROPERTY_WAVE_DIRECTION,
    PROPERTY_WAVE_SPEED
}
