package com.daltanor.commonbluetooth.base.ota

import com.daltanor.commonbluetooth.base.ble.RazerBleAdapter
import java.util.zip.CRC32
import kotlin.math.min

/**
 * Firmware transfer over BLE, one command per step, in the 8-byte header form of the hazel family:
 * [transaction id, data length, 0, 0, OTA class, step, target, 0], data in the next packets.
 * Target 0 is the main flash region, 1 the AI co-processor's. The device acknowledges every packet
 * with a status header whose byte 7 is 0x02; the CRC request is answered by a second notification
 * holding the CRC-32 of the data it received, big-endian.
 */
object OTA {
    private const val TAG = "ota"
    private const val CLASS_OTA = 0x0A
    private const val ENTER = 0x01
    private const val ERASE = 0x02
    private const val LOAD_INFORMATION = 0x03
    private const val LOAD_DATA = 0x04
    private const val FLASH = 0x06
    private const val REBOOT = 0x07
    private const val GET_CRC = 0x85
    private const val MAIN = 0
    private const val AI = 1
    private const val STATUS_OK: Byte = 0x02
    private const val CHUNK_SIZE = 240
    private const val PACKET_SIZE = 20
    private const val TIMEOUT_MS = 2000
    private const val FLASH_TIMEOUT_MS = 5000

    /** A reboot this recent means the device may still be starting its new firmware. */
    private const val REBOOT_WINDOW_MS = 60_000L

    private var transactionId = 0x20
    private var loadTarget = MAIN
    private var bytesSentSinceEnter = 0

    @Volatile
    private var lastRebootAt: Long? = null

    /** Each flasher overrides what it shows; sent and bytes count the data sent since entering OTA mode. */
    interface FileTransferProgressListener {
        fun onSendingFileProgress(sent: Int) {}
        fun onFileChange(total: Int, fileNumber: Int) {}
        fun onFilePartTransfered(index: Int, writtenSize: Int, fileSize: Int) {}
        fun onTransferredTotalBytes(bytes: Int) {}
    }

    fun enterOta(address: String, adapter: RazerBleAdapter) = enter(address, adapter, MAIN)

    fun enterOtaAI(address: String, adapter: RazerBleAdapter) = enter(address, adapter, AI)

    fun eraseRegion(address: String, adapter: RazerBleAdapter) = send(address, adapter, ERASE, MAIN, timeoutMs = FLASH_TIMEOUT_MS)

    fun eraseRegionAI(address: String, adapter: RazerBleAdapter) = send(address, adapter, ERASE, AI, timeoutMs = FLASH_TIMEOUT_MS)

    fun setLoadInformation(address: String, adapter: RazerBleAdapter, length: Int) = loadInformation(address, adapter, MAIN, length)

    fun setLoadInformationAI(address: String, adapter: RazerBleAdapter, size: Int) = loadInformation(address, adapter, AI, size)

    fun otaLoadDataMore(address: String, adapter: RazerBleAdapter, data: ByteArray, listener: FileTransferProgressListener, type: Firmware.TYPE) {
        val target = if (type == Firmware.TYPE.AI) AI else MAIN
        for (offset in data.indices step CHUNK_SIZE) {
            val chunk = data.copyOfRange(offset, min(offset + CHUNK_SIZE, data.size))
            check(send(address, adapter, LOAD_DATA, target, chunk)) { "OTA data refused at $offset" }
            bytesSentSinceEnter += chunk.size
            listener.onTransferredTotalBytes(chunk.size)
            listener.onSendingFileProgress(bytesSentSinceEnter)
        }
    }

    /** True when the device's CRC of what it received is the CRC of data. */
    fun otaCalculateCrc(address: String, adapter: RazerBleAdapter, data: ByteArray): Boolean {
        val reply = adapter.sendAndWaitFor2ndNotification(address, header(0, GET_CRC, loadTarget), false, FLASH_TIMEOUT_MS)
        val deviceCrc = reply.take(4).fold(0L) { crc, b -> (crc shl 8) or (b.toLong() and 0xFF) }
        return deviceCrc == CRC32().apply { update(data) }.value
    }

    fun flash(address: String, adapter: RazerBleAdapter) {
        check(send(address, adapter, FLASH, MAIN, timeoutMs = FLASH_TIMEOUT_MS)) { "OTA flash refused" }
    }

    fun flashAI(address: String, adapter: RazerBleAdapter) {
        check(send(address, adapter, FLASH, AI, timeoutMs = FLASH_TIMEOUT_MS)) { "OTA AI flash refused" }
    }

    /** The device acknowledges, then drops the link and starts the new firmware. */
    fun reboot(address: String, adapter: RazerBleAdapter) {
        send(address, adapter, REBOOT, MAIN)
        lastRebootAt = System.currentTimeMillis()
    }

    fun isRecentOta() = lastRebootAt?.let { System.currentTimeMillis() - it < REBOOT_WINDOW_MS } == true

    private fun enter(address: String, adapter: RazerBleAdapter, target: Int): Boolean {
        bytesSentSinceEnter = 0
        return send(address, adapter, ENTER, target)
    }

    private fun loadInformation(address: String, adapter: RazerBleAdapter, target: Int, length: Int) {
        loadTarget = target
        val data = byteArrayOf((length ushr 24).toByte(), (length ushr 16).toByte(), (length ushr 8).toByte(), length.toByte())
        check(send(address, adapter, LOAD_INFORMATION, target, data)) { "OTA load information refused" }
    }

    private fun send(address: String, adapter: RazerBleAdapter, step: Int, target: Int, data: ByteArray? = null,
                     timeoutMs: Int = TIMEOUT_MS): Boolean {
        val header = header(data?.size ?: 0, step, target)
        val reply = if (data == null) adapter.sendSchronizedCommandByAddress(address, header, timeoutMs, 1, TAG)
        else adapter.sendChunkedData(address, arrayOf(header) + data.toList().chunked(PACKET_SIZE) { it.toByteArray() }, false, 0, timeoutMs, 2)
        return reply.size >= 8 && reply[7] == STATUS_OK
    }

    @Synchronized
    private fun header(length: Int, step: Int, target: Int): ByteArray {
        transactionId = if (transactionId >= 0xFE) 0x14 else transactionId + 1
        return byteArrayOf(transactionId.toByte(), length.toByte(), 0, 0, CLASS_OTA.toByte(), step.toByte(), target.toByte(), 0)
    }
}
