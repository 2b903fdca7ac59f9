/*
 * Provides FlashBench, a shared rig for flasher tests, and tests OneSidedDeviceFlasher with it.
 * FlashBench installs a StandInMask, wraps it in an OtaStandIn that records flashed images and
 * reboots, connects a RazerBleAdapter to it on creation, and collects a flasher's progress and
 * outcome through its listener. Each test builds a firmware zip, loads it into a flasher, starts
 * an update, blocks on awaitOutcome and then compares what the OtaStandIn recorded.
 */
package com.daltanor.commonbluetooth.base.ota

import com.daltanor.audiocompanion.standin.OtaStandIn
import com.daltanor.audiocompanion.standin.StandInMask
import com.daltanor.commonbluetooth.base.ble.RazerBleAdapter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The mask, its OTA side and a connected adapter; the listener records what a flasher reports. */
class FlashBench {
    val mask = StandInMask.install()
    val ota = OtaStandIn(mask)
    val adapter = RazerBleAdapter(RuntimeEnvironment.getApplication())
    val progress = ArrayList<Float>()
    /**
     * A blocking queue, so awaitOutcome can wait for a result reported asynchronously.
     */
    val outcome = LinkedBlockingQueue<String>()
    val listener = object : FlashListener {
        override fun onTotalProgress(progress: Float) { this@FlashBench.progress.add(progress) }
        override fun onError(e: Exception) { outcome.add("error: " + e.message) }
        // When the flasher asks, reconnects with the same parameters as the first connection.
        override fun reconnectionRequest() { connect() }
        override fun onSuccess() { outcome.add("success") }
        override fun onFailedToRecon() { outcome.add("not reconnected") }
    }

    /**
     * Construction fails the test unless the first connection succeeds.
     */
    init { assertTrue(connect()) }

    fun connect() = adapter.connect(mask.address, StandInMask.SERVICE.toString(), StandInMask.WRITE.toString(),
        StandInMask.READ.toString(), 0, 5000)

    /**
     * Waits up to 60 seconds for the first outcome and returns "none" on timeout, so a stuck
     * flasher fails the assertion instead of hanging the test.
     */
    fun awaitOutcome(): String = outcome.poll(60, TimeUnit.SECONDS) ?: "none"

    companion object {
        /** A firmware zip in the layout FirmwareFile reads: TYPE[_LANGUAGE]_VERSION.bin. */
        fun zip(files: Map<String, ByteArray>): ByteArray {
            val bytes = ByteArrayOutputStream()
            // use closes the zip stream, which writes the archive's central directory; reading the
            // bytes before that would give an incomplete archive.
            ZipOutputStream(bytes).use { zip ->
                files.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() }
            }
            return bytes.toByteArray()
        }

        /**
         * Repeatable bytes whose pattern depends on the seed, so same-sized images differ; seed 1
         * gives 1, 8, 15, and so on, wrapping at the byte range.
         */
        fun image(size: Int, seed: Int) = ByteArray(size) { (it * 7 + seed).toByte() }
    }
}

@RunWith(RobolectricTestRunner::class)
class OneSidedDeviceFlasherTest {
    private val ct = FlashBench.image(700, 1)
    private val adEnglish = FlashBench.image(300, 2)
    /**
     * Two AD images for different languages, so loading with "en" must select only the English
     * one.
     */
    private val firmware = FlashBench.zip(mapOf("CT_01.02.03.04.bin" to ct, "AD_en_01.02.03.04.bin" to adEnglish,
        "AD_de_01.02.03.04.bin" to FlashBench.image(300, 3)))

    @Test
    fun flashesAllFilesOrTheLanguageOnlyAndReconnects() {
        val bench = FlashBench()
        val flasher = OneSidedDeviceFlasher(bench.adapter, bench.mask.address, bench.listener)
        flasher.loadVersion(RuntimeEnvironment.getApplication(), firmware, "en")
        assertEquals("01.02.03.04", flasher.getLoadedVersion())

        flasher.startUpdate()
        assertEquals("success", bench.awaitOutcome())
        // A full update flashes CT and then the English AD, both paired with 0; the German AD is
        // never sent.
        assertEquals(listOf(ct, adEnglish).map { 0 to it.toList() }, bench.ota.flashed.map { it.first to it.second.toList() })
        assertEquals(1.0f, bench.progress.last())
        // Progress must never go backwards: the recorded list equals its sorted copy.
        assertEquals(bench.progress.sorted(), bench.progress)

        // Clearing the record lets the second update be checked on its own.
        bench.ota.flashed.clear()
        flasher.startUpdate(languageOnly = true)
        assertEquals("success", bench.awaitOutcome())
        assertEquals(1, bench.ota.flashed.size)
        // A language-only update flashes just the English AD image.
        assertArrayEquals(adEnglish, bench.ota.flashed[0].second)
    }

    @Test
    fun aCorruptedTransferEndsInAnErrorAndNothingIsFlashed() {
        val bench = FlashBench()
        val flasher = OneSidedDeviceFlasher(bench.adapter, bench.mask.address, bench.listener)
        flasher.loadVersion(RuntimeEnvironment.getApplication(), firmware, "en")
        // The OtaStandIn corrupts the next transfer, which the flasher must report as a CRC
        // failure.
        bench.ota.corruptNextTransfer = true

        flasher.startUpdate()
        assertEquals("error: CRC Failure", bench.awaitOutcome())
        // A failed transfer must leave nothing flashed and no reboot.
        assertTrue(bench.ota.flashed.isEmpty())
        assertEquals(0, bench.ota.reboots)

        bench.mask.commands.remove(StandInMask.command(0x0A, 0x01)) // no answer to entering OTA mode
        // The same flasher is started again after the error, so it must accept a second update.
        flasher.startUpdate()
        assertEquals("error: failed to enter ota mode. stopping here", bench.awaitOutcome())
    }
}
