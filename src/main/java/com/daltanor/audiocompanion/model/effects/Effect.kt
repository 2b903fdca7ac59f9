package com.daltanor.audiocompanion.model.effects

import com.daltanor.audiocompanion.R

/**
 * A lighting effect for one zone. zoneIndex is the position in the device's zone list (0 or 1),
 * not the zone id. effectResourceName is a string resource; it is a getter so that it is not
 * stored with the effect (EffectFactory.toDatabaseString).
 */
abstract class Effect(val colors: IntArray) {
    @JvmField
    var zoneIndex = 0

    abstract val effectResourceName: Int
}

class Offeffect : Effect(IntArray(0)) {
    override val effectResourceName get() = R.string.effect_off
}

class Static(color: Int) : Effect(intArrayOf(color)) {
    override val effectResourceName get() = R.string.effect_static
}

class Breathing(colors: IntArray) : Effect(colors) {
    var intensities = IntArray(0)
    override val effectResourceName get() = R.string.effect_breathing
}

class Spectrum(colors: IntArray) : Effect(colors) {
    override val effectResourceName get() = R.string.effect_spectrum
}

/** rate 0..255: 255 is the slowest wave. */
class Wave(colors: IntArray, val direction: Direction, @JvmField var rate: Int) : Effect(colors) {
    enum class Direction { LeftToRight, RightToLeft }

    override val effectResourceName get() = R.string.effect_wave
}

class WaveDynamic(colors: IntArray, val direction: Direction) : Effect(colors) {
    enum class Direction { LeftToRight, RightToLeft }

    override val effectResourceName get() = R.string.effect_wave_dynamic
}

/** rate 0..255: 255 is the slowest twinkle. */
class Starlight(colors: IntArray) : Effect(colors) {
    var intensities = IntArray(0)

    @JvmField
    var rate = 127
    override val effectResourceName get() = R.string.effect_starlight
}

/** The audio-reactive effects the app drives; sensitivity scales the sound level. */
class AudioPulse(colors: IntArray, val sensitivity: Float) : Effect(colors) {
    override val effectResourceName get() = R.string.effect_audio_pulse
}

class AudioBars(colors: IntArray, val sensitivity: Float) : Effect(colors) {
    override val effectResourceName get() = R.string.effect_audio_bars
}

/** The audio-reactive effect the device runs itself. */
class AudioReactiveFirmware(colors: IntArray) : Effect(colors) {
    override val effectResourceName get() = R.string.effect_audio_reactive
}
