/*
 * Builds each Effect subclass and converts effects to and from a JSON string for storage.
 * toDatabaseString writes Gson's tree of the effect's fields plus a class-name key.
 * createEffectFromDatabaseString removes that key, resolves the class in Effect's package and lets
 * Gson fill the fields.
 */
package com.daltanor.audiocompanion.model.effects

import com.google.gson.Gson
import com.google.gson.JsonParser

object EffectFactory {
    private const val CLASS_KEY = "effect"
    private val gson = Gson()

    @JvmStatic
    fun createOffEffect() = Offeffect()

    @JvmStatic
    fun createStaticEffect(color: Int): Effect = Static(color)

    @JvmStatic
    fun createBreathing(colors: IntArray) = Breathing(colors)

    @JvmStatic
    fun createSpectrum(colors: IntArray): Effect = Spectrum(colors)

    @JvmStatic
    fun createWaveStatic(colors: IntArray, direction: Wave.Direction, rate: Int) = Wave(colors, direction, rate)

    @JvmStatic
    fun createWaveDynamic(colors: IntArray, direction: WaveDynamic.Direction): Effect = WaveDynamic(colors, direction)

    @JvmStatic
    fun createStartLight(colors: IntArray) = Starlight(colors)

    @JvmStatic
    fun createStartLight(color: Int) = Starlight(intArrayOf(color))

    @JvmStatic
    fun createAudioReactive(colors: IntArray, sensitivity: Float): Effect = AudioPulse(colors, sensitivity)

    @JvmStatic
    fun createAudioReactiveBars(colors: IntArray, sensitivity: Float): Effect = AudioBars(colors, sensitivity)

    @JvmStatic
    fun createAudioReactiveFirmware(colors: IntArray): Effect = AudioReactiveFirmware(colors)

    /** A JSON object: the effect's fields plus its class name. */
    @JvmStatic
    fun toDatabaseString(effect: Effect): String {
        val json = gson.toJsonTree(effect).asJsonObject
        json.addProperty(CLASS_KEY, effect.javaClass.simpleName)
        return json.toString()
    }

    @JvmStatic
    fun createEffectFromDatabaseString(databaseString: String): Effect {
        val json = JsonParser.parseString(databaseString).asJsonObject
        // Removing the key first means Gson sees only field names. Only the simple name is stored,
        // so "Wave" resolves to Effect's package plus ".Wave", and a renamed or moved class no
        // longer loads.
        val type = Class.forName(Effect::class.java.name.substringBeforeLast('.') + "." + json.remove(CLASS_KEY).asString)
        return gson.fromJson(json, type) as Effect
    }
}
