/*
 * Runs MaeWithAIFlasher on a FlashBench: a zip with CT, AD and AI images is loaded, both versions
 * are read from the file names, and a full update must succeed, flash the AI image first paired
 * with 1, then CT and AD paired with 0, and end with progress 1.0.
 */
package com.daltanor.commonbluetooth.base.ota

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MaeWithAIFlasherTest {
    @Test
    fun flashesTheAiImageFirstThenTheRestAndReconnects() {
        val ct = FlashBench.image(500, 1)
        val ad = FlashBench.image(200, 2)
        val ai = FlashBench.image(600, 3)
        val bench = FlashBench()
        val flasher = MaeWithAIFlasher(bench.adapter, bench.mask.address, bench.listener)
        flasher.loadVersion(RuntimeEnvironment.getApplication(),
            FlashBench.zip(mapOf("CT_02.00.00.01.bin" to ct, "AD_en_02.00.00.01.bin" to ad, "AI_05.01.00.00.bin" to ai)))
        assertEquals("02.00.00.01", flasher.getLoadedVersion())
        assertEquals("05.01.00.00", flasher.getLoadedAIVersion())

        flasher.startUpdate(flashAI = true, flashBluetooth = true)
        assertEquals("success", bench.awaitOutcome())
        // Arrays compare by identity, so each image is turned into a list before comparing.
        assertEquals(listOf(1 to ai, 0 to ct, 0 to ad).map { it.first to it.second.toList() },
            bench.ota.flashed.map { it.first to it.second.toList() })
        assertEquals(1.0f, bench.progress.last())
    }
}
