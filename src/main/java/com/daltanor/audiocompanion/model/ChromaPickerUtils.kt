/*
 * Maps one EffectType to a ChromaKitMode for the picker. A when expression chooses the label, icon
 * and class name. Properties start with brightness, add wave direction and speed when the zone
 * lists them, and always add speed for Starlight. Default colours come from C.CHROMA_COLORS, one
 * for each colour slot of the type. The function always builds a mode, so it never returns null
 * despite its nullable type.
 */
package com.daltanor.audiocompanion.model

import android.content.Context
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.model.effects.Effect
import com.daltanor.audiocompanion.model.effects.EffectProperties
import com.daltanor.audiocompanion.model.effects.EffectType
import com.daltanor.audiocompanion.utils.C
import com.dorlaren.model.ChromaKitMode
import com.dorlaren.model.ChromaNotificationProperty
import com.dorlaren.model.properties.ChromaModeProperty
import com.dorlaren.model.properties.ChromaProperty

/**
 * Builds the chroma picker's modes from the effect types a device zone supports.
 */
object ChromaPickerUtils {

    /** Middle speed; ChromaEffectsPresenter turns speed 128 into the device's middle rate. */
    private const val DEFAULT_SPEED = 128

    /**
     * The picker mode for [effectType]: its name, icon, default colours and properties (always the
     * brightness), and the simple class name of the Effect it stands for. [currentEffect] is not
     * read here: ChromaInternalPresenter copies it into the matching mode afterwards.
     */
    @JvmStatic
    fun createKitData(
        context: Context,
        effectType: EffectType,
        currentEffect: Effect,
        chromaOn: Boolean,
        notificationProperty: ChromaNotificationProperty,
        effectProperties: ArrayList<EffectProperties>,
        currentBrightness: Int
    ): ChromaKitMode? {
        // The three breathing types share the Breathing label, icon and class name, and each keeps
        // its own modeId. Any type not listed falls through to the AudioReactiveFirmware entry.
        val (nameRes, iconRes, className) = when (effectType) {
            EffectType.OFF -> Triple(R.string.effect_off, R.drawable.ic_chroma_off, "Offeffect")
            EffectType.Static -> Triple(R.string.effect_static, R.drawable.ic_chroma_static, "Static")
            EffectType.Breathing, EffectType.Breathing2, EffectType.BreathingWithFirmare ->
                Triple(R.string.effect_breathing, R.drawable.ic_chroma_breathing, "Breathing")
            EffectType.Spectrum -> Triple(R.string.effect_spectrum, R.drawable.ic_chroma_spectrum, "Spectrum")
            EffectType.WaveFirmware -> Triple(R.string.effect_wave, R.drawable.ic_chroma_wave, "Wave")
            EffectType.WaveDynamic -> Triple(R.string.effect_wave_dynamic, R.drawable.ic_chroma_wave, "WaveDynamic")
            EffectType.Starlight -> Triple(R.string.effect_starlight, R.drawable.ic_chroma_starlight, "Starlight")
            EffectType.AudioReactive -> Triple(R.string.effect_audio_pulse, R.drawable.ic_chroma_audio, "AudioPulse")
            EffectType.AudioReactiveBars -> Triple(R.string.effect_audio_bars, R.drawable.ic_chroma_audio, "AudioBars")
            else -> Triple(R.string.effect_audio_reactive, R.drawable.ic_chroma_audio, "AudioReactiveFirmware")
        }
        // Brightness always comes first, set to currentBrightness.
        val properties = arrayListOf(
            ChromaModeProperty(ChromaProperty.BRIGHTNESS, context.getString(R.string.ck_brightness), currentBrightness)
        )
        if (effectType == EffectType.WaveFirmware) {
            // Wave direction and speed appear only for the properties the zone lists. Direction
            // starts at 0.
            if (EffectProperties.PROPERTY_WAVE_DIRECTION in effectProperties) {
                properties.add(ChromaModeProperty(ChromaProperty.DIRECTION_IN_OUT, context.getString(R.string.ck_direction), 0))
            }
            if (EffectProperties.PROPERTY_WAVE_SPEED in effectProperties) {
                properties.add(ChromaModeProperty(ChromaProperty.SPEED, context.getString(R.string.ck_speed), DEFAULT_SPEED))
            }
        } else if (effectType == EffectType.Starlight) {
            // Starlight gets a speed control whatever the zone lists.
            properties.add(ChromaModeProperty(ChromaProperty.SPEED, context.getString(R.string.ck_speed), DEFAULT_SPEED))
        }
        val colors = ArrayList<Int>()
        // For colorCount 2 this takes the first two palette entries. For 0 the list stays empty,
        // which makes hasUserSelection false.
        for (slot in 0 until effectType.colorCount) {
            colors.add(C.CHROMA_COLORS[slot])
        }
        // The name prefix also covers every type whose name begins with AudioReactiveFirmware, not
        // just the listed ones.
        val firmwareColors = effectType in listOf(EffectType.Spectrum, EffectType.WaveFirmware, EffectType.WaveDynamic,
            EffectType.BreathingWithFirmare) || effectType.name.startsWith("AudioReactiveFirmware")
        // isSelectable follows chromaOn, notificationEnabled is always false and intensities
        // starts empty.
        return ChromaKitMode(
            notificationEnabled = false,
            modeId = effectType.id,
            chromaName = context.getString(nameRes),
            iconDashboard = iconRes,
            iconDefault = iconRes,
            iconSelected = iconRes,
            colors = colors,
            intensities = ArrayList(),
            modeProperties = properties,
            isSelectable = chromaOn,
            notificationData = notificationProperty,
            hasFirmwareColor = firmwareColors,
            hasUserSelection = colors.isNotEmpty(),
            classNameToMatch = className
        )
    }
}
