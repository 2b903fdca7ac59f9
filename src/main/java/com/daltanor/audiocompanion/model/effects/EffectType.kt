package com.daltanor.audiocompanion.model.effects

/**
 * The effects a device can offer. id is the chroma picker's mode id (OFF is 0); colorCount is how
 * many colours the user picks for it.
 */
enum class EffectType(val id: Int, val colorCount: Int) {
    OFF(0, 0),
    Static(1, 1),
    Breathing(2, 1),
    Breathing2(3, 2),
    BreathingWithFirmare(4, 2),
    Spectrum(5, 0),
    WaveFirmware(6, 0),
    WaveDynamic(7, 0),
    Starlight(8, 2),
    AudioReactiveBars(9, 1),
    AudioReactive(10, 1),
    AudioReactiveFirmware(11, 1),
    AudioReactiveFirmware2(12, 1),
    AudioReactiveFirmware3(13, 1),
    AudioReactiveFirmware4(14, 1),
    AudioReactiveFirmware5(15, 1),
    AudioReactiveFirmware6(16, 1),
    AudioReactiveFirmware7(17, 1)
}
