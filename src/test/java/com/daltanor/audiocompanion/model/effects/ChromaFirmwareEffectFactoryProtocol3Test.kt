/*
 * Drives a Hazel over a RazerBleAdapter connected to the StandInMask and checks what each factory
 * effect reads back as from zone 5 after it is applied. Rates come back in the device's own steps,
 * Starlight keeps only its first two colours, and a colour's alpha comes back as fully opaque.
 */
package com.daltanor.audiocompanion.model.effects

import android.graphics.Color
import com.daltanor.audiocompanion.model.devices.Hazel
import com.daltanor.audiocompanion.standin.StandInMask
import com.daltanor.commonbluetooth.base.ble.RazerBleAdapter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChromaFirmwareEffectFactoryProtocol3Test {
    @Test
    fun hazelReadsBackTheEffectBytesWithRatesInTheDevicesSteps() {
        val mask = StandInMask.install()
        val adapter = RazerBleAdapter(RuntimeEnvironment.getApplication())
        assertTrue(adapter.connect(mask.address, StandInMask.SERVICE.toString(), StandInMask.WRITE.toString(),
            StandInMask.READ.toString(), 0, 5000))
        val hazel = Hazel().apply { address = mask.address }
        assertTrue(hazel.updateCurrentEffects(adapter))
        // Applies the effect and then reads zone 5 back, so each assertion sees what the mask
        // stored rather than the object that was sent.
        fun roundTrip(effect: Effect): Effect {
            assertTrue(hazel.applyFirmwareEffect(adapter, effect))
            return hazel.getEffectByZoneId(adapter, 5)
        }

        // Rate 100 reads back as 128 and 200 as 255, while 0 stays 0.
        for ((rate, readBack) in listOf(0 to 0, 100 to 128, 200 to 255)) {
            val wave = roundTrip(EffectFactory.createWaveStatic(IntArray(0), Wave.Direction.RightToLeft, rate)) as Wave
            assertEquals(readBack, wave.rate)
            assertEquals(Wave.Direction.RightToLeft, wave.direction)
        }
        // Of the three colours sent, only red and green come back, and rate 200 reads back as 255.
        val slow = roundTrip(EffectFactory.createStartLight(intArrayOf(Color.RED, Color.GREEN, Color.BLUE)).apply { rate = 200 })
        assertEquals(255, (slow as Starlight).rate)
        assertArrayEquals(intArrayOf(Color.RED, Color.GREEN), slow.colors)
        // A single-colour Starlight at rate 30 reads back as 127.
        assertEquals(127, (roundTrip(EffectFactory.createStartLight(Color.RED).apply { rate = 30 }) as Starlight).rate)
        // The 0x80 alpha is not kept: the colour comes back with alpha 0xFF and the same RGB.
        assertArrayEquals(intArrayOf(0xFFFF8000.toInt()), roundTrip(EffectFactory.createStaticEffect(0x80FF8000.toInt())).colors)
        val colors = intArrayOf(Color.RED, Color.GREEN, Color.BLUE)
        // Breathing keeps all three colours, in their order.
        assertArrayEquals(colors, roundTrip(EffectFactory.createBreathing(colors)).colors)
    }
}
