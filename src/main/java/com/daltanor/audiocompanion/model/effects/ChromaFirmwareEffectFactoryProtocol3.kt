package com.daltanor.audiocompanion.model.effects

import android.graphics.Color
import com.daltanor.audiocompanion.model.effects.ChromaFirmwareEffectFactory.SET_BRIGHTNESS
import com.daltanor.audiocompanion.model.effects.ChromaFirmwareEffectFactory.SET_EFFECT
import com.daltanor.audiocompanion.model.effects.ChromaFirmwareEffectFactory.header

/**
 * Set commands as two packets, the header and its data. Effect data:
 * [type, direction, speed, colour count, R, G, B, ...], the layout Hazel.getEffectByZoneId reads.
 */
object ChromaFirmwareEffectFactoryProtocol3 {
    private const val MAX_STARLIGHT_COLORS = 2

    @JvmStatic
    fun createBluetoothFirmwareEffectDataProtocol3(effect: Effect, varstore: Int, zoneId: Int): Array<ByteArray> {
        val data = effectData(effect)
        return arrayOf(header(data.size, SET_EFFECT, varstore, zoneId), data)
    }

    @JvmStatic
    fun createBleSetBrightness(varstore: Int, brightness: Int, zoneId: Int): Array<ByteArray> =
        arrayOf(header(1, SET_BRIGHTNESS, varstore, zoneId), byteArrayOf(brightness.toByte()))

    private fun effectData(effect: Effect): ByteArray = when (effect) {
        is Offeffect -> data(0)
        is Static -> data(1, colors = effect.colors)
        is Breathing -> data(2, colors = effect.colors)
        is Spectrum -> data(3)
        // the device's wave speeds 80, 50 and 10 stand for rates 255, 128 and 0
        is Wave -> data(4, if (effect.direction == Wave.Direction.LeftToRight) 1 else 2,
            when { effect.rate > 191 -> 80; effect.rate >= 64 -> 50; else -> 10 })
        is WaveDynamic -> data(5, if (effect.direction == WaveDynamic.Direction.LeftToRight) 1 else 2, colors = effect.colors)
        // starlight speed 1 is the slow one (rate 255), 2 the fast one
        is Starlight -> data(7, 0, if (effect.rate >= 128) 1 else 2, effect.colors.take(MAX_STARLIGHT_COLORS).toIntArray())
        else -> data(6, colors = effect.colors)
    }

    private fun data(type: Int, direction: Int = 0, speed: Int = 0, colors: IntArray = IntArray(0)): ByteArray {
        val out = byteArrayOf(type.toByte(), direction.toByte(), speed.toByte(), colors.size.toByte())
        return out + colors.flatMap { listOf(Color.red(it), Color.green(it), Color.blue(it)) }.map { it.toByte() }
    }
}
