/*
 * Writes one effect of each factory kind to its database string and reads it back. The test checks
 * that the string parses as JSON, that the class, zone index, colours and resource name survive,
 * and that writing the restored effect again gives the identical string. Wave direction and rate,
 * and Starlight rate and intensities, are also checked on their own.
 */
package com.daltanor.audiocompanion.model.effects

import android.graphics.Color
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EffectFactoryTest {
    @Test
    fun everyEffectSurvivesItsDatabaseString() {
        val colors = intArrayOf(Color.RED, Color.BLUE)
        // Several effects carry non-default fields such as intensities, rate and direction, so
        // those fields must survive the round trip too.
        val effects = listOf(
            EffectFactory.createOffEffect(), EffectFactory.createStaticEffect(Color.GREEN),
            EffectFactory.createBreathing(colors).apply { intensities = intArrayOf(10, 200) },
            EffectFactory.createSpectrum(IntArray(0)),
            EffectFactory.createWaveStatic(colors, Wave.Direction.RightToLeft, 77),
            EffectFactory.createWaveDynamic(colors, WaveDynamic.Direction.LeftToRight),
            EffectFactory.createStartLight(colors).apply { rate = 255; intensities = intArrayOf(3) },
            EffectFactory.createAudioReactive(colors, 0.5f), EffectFactory.createAudioReactiveBars(colors, 2f),
            EffectFactory.createAudioReactiveFirmware(colors)
        )
        for (effect in effects) {
            effect.zoneIndex = 1
            val stored = EffectFactory.toDatabaseString(effect)
            // Throws if the stored string is not a valid JSON object.
            JSONObject(stored)
            val restored = EffectFactory.createEffectFromDatabaseString(stored)
            assertEquals(effect.javaClass, restored.javaClass)
            // Equal strings mean the round trip dropped or changed no stored field.
            assertEquals(stored, EffectFactory.toDatabaseString(restored))
            assertEquals(1, restored.zoneIndex)
            assertArrayEquals(effect.colors, restored.colors)
            assertEquals(effect.effectResourceName, restored.effectResourceName)
        }
        // effects[4] is the wave built with direction RightToLeft and rate 77.
        val wave = EffectFactory.createEffectFromDatabaseString(EffectFactory.toDatabaseString(effects[4])) as Wave
        assertEquals(Wave.Direction.RightToLeft, wave.direction)
        assertEquals(77, wave.rate)
        val starlight = EffectFactory.createEffectFromDatabaseString(EffectFactory.toDatabaseString(effects[6])) as Starlight
        assertEquals(255, starlight.rate)
        assertArrayEquals(intArrayOf(3), starlight.intensities)
    }
}
