/*
 * Robolectric tests of FirmwareUpdateHazelAdapter for "hazel" zip firmware, run against a
 * FirmwareServer that serves a package built by FirmwareServer.withVersion from the bundled
 * hazel.zip asset. The first test checks that only a newer web version is offered, and that
 * downloading it replaces the loaded firmware and its cached file. The second checks that a
 * download which is not the offered package fails and leaves the bundled firmware loaded.
 */
package com.daltanor.audiocompanion.adapters

import android.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.daltanor.audiocompanion.standin.FirmwareServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateHazelAdapterTest {
    private val context = RuntimeEnvironment.getApplication() as Context
    private val bundled = context.assets.open("hazel/hazel.zip").readBytes()

    /**
     * Points the firmware_server preference at the server before assetsToCache and loadToMemory
     * run; commit, unlike apply, writes the value before it returns.
     */
    private fun adapterWith(server: FirmwareServer) = FirmwareUpdateHazelAdapter("hazel", "zip").apply {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("firmware_server", server.url).commit()
        assetsToCache(context)
        loadToMemory(context, "en")
    }

    @Test
    fun newerWebFirmwareIsOfferedDownloadedAndLoaded_olderOrSameIsNot() {
        FirmwareServer(FirmwareServer.withVersion(bundled, "01.00.00.09", blocking = true)).use { server ->
            val adapter = adapterWith(server)
            assertEquals("01.00.00.01", adapter.getLoadedVersion(context))
            adapter.checkForFirmwareUpdateFromWeb(context)
            assertTrue(adapter.downloadPending("01.00.00.01"))
            assertFalse(adapter.downloadPending("01.00.00.09"))
            assertTrue(adapter.isBlocking())
            assertTrue(adapter.releaseNotes.contains("01.00.00.09"))
            val seen = ArrayList<Float>()
            // The progress callback must end at 1f, after which the loaded version and the cached
            // file name must follow the new version.
            adapter.download(context) { seen.add(it) }
            assertEquals(1f, seen.last())
            assertEquals("01.00.00.09", adapter.getLoadedVersion(context))
            assertEquals("01.00.00.09.zip", adapter.firmwareFile!!.name)
            assertFalse(adapter.downloadPending("01.00.00.01"))
        }
        FirmwareServer(FirmwareServer.withVersion(bundled, "01.00.00.00")).use { server ->
            val adapter = adapterWith(server)
            adapter.checkForFirmwareUpdateFromWeb(context)
            assertFalse(adapter.downloadPending("00.00.00.00"))
        }
    }

    @Test
    fun aDownloadThatIsNotTheOfferedFirmwareIsRejected() {
        val zip = FirmwareServer.withVersion(bundled, "02.00.00.00")
        FirmwareServer(zip).use { server ->
            val adapter = adapterWith(server)
            adapter.checkForFirmwareUpdateFromWeb(context)
            // Set only after the check, so the offer is read intact and only the download itself
            // must fail with IOException.
            server.corrupt = true
            try {
                adapter.download(context) {}
                fail()
            } catch (expected: java.io.IOException) {
            }
            assertEquals("01.00.00.01", adapter.getLoadedVersion(context))
        }
    }
}
