package com.daltanor.audiocompanion.standin

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Collections
import java.util.zip.CRC32

/**
 * STAND-IN (tests only): the firmware update side of a [StandInMask], not the device's. It answers
 * the OTA commands (class 0x0A) from its own state: it keeps the data loaded, reports their CRC-32,
 * flashes them into a region (0 main, 1 AI) and reboots, that is, drops the link (the mask accepts
 * the next connection). With corruptNextTransfer the next data packet is kept with one byte changed,
 * as over a bad link.
 */
class OtaStandIn(mask: StandInMask) {
    /** What was flashed, in order: region to image. */
    val flashed: MutableList<Pair<Int, ByteArray>> = Collections.synchronizedList(ArrayList())
    @Volatile var corruptNextTransfer = false
    @Volatile var reboots = 0
    private val loaded = ByteArrayOutputStream()

    init {
        fun on(id: Int, answer: (StandInMask.Request) -> ByteArray?) {
            mask.commands[StandInMask.command(0x0A, id)] = answer
        }
        on(0x01) { null } // enter OTA mode
        on(0x02) { loaded.reset(); null } // erase the load region
        on(0x03) { loaded.reset(); null } // load information: the length follows
        on(0x04) { request ->
            val data = request.data.copyOf()
            if (corruptNextTransfer) data[0] = data[0].inc().also { corruptNextTransfer = false }
            loaded.write(data)
            null
        }
        on(0x85) { ByteBuffer.allocate(4).putInt(CRC32().apply { update(loaded.toByteArray()) }.value.toInt()).array() }
        on(0x06) { request -> flashed.add(request.arg1 to loaded.toByteArray()); null }
        on(0x07) { reboots++; Thread { Thread.sleep(100); mask.disconnect() }.start(); null }
    }
}
