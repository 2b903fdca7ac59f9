package com.daltanor.audiocompanion.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.devices.Hazel
import com.daltanor.audiocompanion.model.devices.HazelWhite
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * STAND-IN (tests only): a plain stand-in for the hazel mask, not the device itself. It answers
 * the commands Hazel's code sends from its own state (battery, charging, firmware version, fan
 * speed, per-zone effect bytes and brightness, factory reset, bootloader entry) and sends events on
 * the event characteristic. It sits under Robolectric at the GATT level, so RazerBleAdapter and
 * RazerDeviceManager run for real against it.
 *
 * How a Robolectric test uses it (the two shadows, [ShadowStandInGatt] and
 * [ShadowStandInBluetoothDevice], are switched on for every test in src/test/resources/
 * robolectric.properties; without an installed mask they behave as Robolectric's own):
 * ```
 * val mask = StandInMask.install()          // mask at StandInMask.ADDRESS, also advertised to the LE scanner
 * val hazel = StandInMask.connectHazel(mask) // saved, made active, connected and loaded by RazerDeviceManager (blocks ~6 s)
 * mask.fan = 2; mask.fanEvent(1)            // change its state; send events as the device would
 * mask.received                             // every packet the app wrote
 * ```
 * Call connectHazel from the test thread (it blocks, as the app does on its worker threads); what
 * presenters post to the main thread then needs `shadowOf(getMainLooper()).idle()`.
 * [install] with `edition = 1` advertises a white edition; [scanResult] builds any advertisement.
 *
 * Requests use the 8-byte header [tx, data length, 0, 0, class, id, arg1, arg2]; data (if any)
 * follows in the next writes. A request without data is answered by a status notification
 * [tx, payload length, 0, 0, class, id, arg1, 0x02] and its payload (in 20-byte notifications); a
 * request with data gets such a status for the header and again for the data. To teach it a new
 * command, add a handler: `mask.commands[StandInMask.command(0x12, 0x01)] = { request -> payload or null }`.
 */
class StandInMask(val address: String = ADDRESS, val edition: Int = 0) {

    /** One request: its header and the data that followed it. */
    class Request(val header: ByteArray, val data: ByteArray) {
        val arg1 get() = header[6].toInt() and 0xFF
        val arg2 get() = header[7].toInt() and 0xFF
    }

    // the device's state
    @Volatile var batteryRaw = 200
    @Volatile var charging = false
    @Volatile var firmware = byteArrayOf(1, 0, 0, 1)
    @Volatile var fan = 0
    val effects = ConcurrentHashMap<Int, ByteArray>()
    val brightness = ConcurrentHashMap<Int, Int>()
    @Volatile var factoryResets = 0
    @Volatile var inBootloader = false

    /** Every packet written to the mask, in order. */
    val received: MutableList<ByteArray> = java.util.Collections.synchronizedList(ArrayList())

    /** Handlers by [command]; the return value is the payload of a get, null for none. */
    val commands = ConcurrentHashMap<Int, (Request) -> ByteArray?>()

    private var shadow: ShadowStandInGatt? = null
    private lateinit var readCharacteristic: BluetoothGattCharacteristic
    private lateinit var eventCharacteristic: BluetoothGattCharacteristic
    private var pendingHeader: ByteArray? = null
    private var pendingData = ByteArray(0)

    init {
        resetState()
        commands[command(0x00, 0x81)] = { firmware.copyOf() }
        commands[command(0x05, 0x81)] = { byteArrayOf(batteryRaw.toByte(), 0, 0, 0, 0, 0, 0, 0x02) }
        commands[command(0x05, 0x85)] = { byteArrayOf(if (charging) 1 else 0) }
        commands[command(0x11, 0x81)] = { byteArrayOf(1, 0, fan.toByte(), 0, fan.toByte(), 0) }
        commands[command(0x11, 0x01)] = { request ->
            // firmware 01.00.00.01 and later put the speed at index 2, older ones at index 3
            val newLayout = firmware[0] > 1 || (firmware[0].toInt() == 1 && (firmware[1] > 0 || firmware[2] > 0 || firmware[3] >= 1))
            fanEvent(request.data[if (newLayout) 2 else 3].toInt())
            null
        }
        commands[command(0x10, 0x83)] = { request -> effects[request.arg2]?.copyOf() }
        commands[command(0x10, 0x03)] = { request -> effects[request.arg2] = request.data.copyOf(); null }
        commands[command(0x10, 0x85)] = { request -> byteArrayOf((brightness[request.arg2] ?: 0).toByte()) }
        commands[command(0x10, 0x05)] = { request -> brightness[request.arg2] = request.data[0].toInt() and 0xFF; null }
        commands[command(0x01, 0x01)] = { factoryResets++; resetState(); byteArrayOf(0) }
        commands[command(0x01, 0x02)] = { inBootloader = true; null }
    }

    private fun resetState() {
        fan = 0
        effects[5] = byteArrayOf(4, 1, 50, 0) // wave, left to right, speed 50
        effects[1] = byteArrayOf(3, 0, 0, 0) // spectrum
        brightness[5] = 255
        brightness[1] = 255
    }

    /** Sets the level and sends the battery event (level 0..255). */
    fun batteryEvent(raw: Int) {
        batteryRaw = raw
        sendEvent(byteArrayOf(0x05, 0x31, raw.toByte(), 0, 0, 0, 0, 0))
    }

    fun chargingEvent(charging: Boolean) {
        this.charging = charging
        sendEvent(byteArrayOf(0x05, 0x0C, if (charging) 1 else 0, 0, 0, 0, 0, 0))
    }

    /** Sets the fan speed (0..2), as its button does, and sends the fan event. */
    fun fanEvent(speed: Int) {
        fan = speed
        sendEvent(byteArrayOf(0x05, 0x39, speed.toByte(), 0, 0, 0, 0, 0))
    }

    /** Sends bytes as a notification of the event characteristic. */
    fun sendEvent(bytes: ByteArray) {
        shadow?.deliver(eventCharacteristic, bytes)
    }

    /** Drops the link, as when the mask is switched off. */
    fun disconnect() {
        shadow?.notifyDisconnection(address)
    }

    /** Takes a GATT the app opened to this mask: offers the service, then connects it. */
    fun attach(gatt: BluetoothGatt) {
        val gattShadow = Shadow.extract<Any>(gatt) as? ShadowStandInGatt
            ?: error("ShadowStandInGatt is not a shadow of this test (robolectric.properties)")
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            )
        )
        readCharacteristic = notifying(READ)
        eventCharacteristic = notifying(EVENT)
        service.addCharacteristic(readCharacteristic)
        service.addCharacteristic(eventCharacteristic)
        gattShadow.addDiscoverableService(service)
        gattShadow.allowCharacteristicNotification(readCharacteristic)
        gattShadow.allowCharacteristicNotification(eventCharacteristic)
        synchronized(this) {
            pendingHeader = null
            gattShadow.mask = this
            shadow = gattShadow
        }
        // a device answers a connection request some time later, not from within the call
        Thread { gatt.connect() }.start()
    }

    private fun notifying(uuid: UUID) = BluetoothGattCharacteristic(
        uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ
    ).apply {
        addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
    }

    /** One packet written by the app. */
    @Synchronized
    fun onWrite(characteristic: UUID, bytes: ByteArray) {
        if (characteristic != WRITE) return
        received.add(bytes)
        val header = pendingHeader
        if (header == null) {
            if (bytes.size < 8) return
            val length = bytes[1].toInt() and 0xFF
            if (length == 0) {
                answer(Request(bytes, ByteArray(0)))
            } else {
                pendingHeader = bytes
                pendingData = ByteArray(0)
                reply(status(bytes, length))
            }
        } else {
            pendingData += bytes
            if (pendingData.size >= (header[1].toInt() and 0xFF)) {
                pendingHeader = null
                answer(Request(header, pendingData))
            }
        }
    }

    private fun answer(request: Request) {
        val handler = commands[command(request.header[4].toInt(), request.header[5].toInt())]
        if (handler == null) {
            reply(status(request.header, 0).also { it[7] = 0x03 })
            return
        }
        val payload = handler(request)
        reply(status(request.header, payload?.size ?: request.data.size))
        payload?.toList()?.chunked(20)?.forEach { reply(it.toByteArray()) }
        if (inBootloader) disconnect()
    }

    private fun status(header: ByteArray, length: Int) =
        byteArrayOf(header[0], length.toByte(), 0, 0, header[4], header[5], header[6], 0x02)

    private fun reply(bytes: ByteArray) {
        shadow?.deliver(readCharacteristic, bytes)
    }

    companion object {
        const val ADDRESS = "C0:FF:EE:00:00:01"
        val SERVICE: UUID = UUID.fromString("52401523-F97C-7F90-0E7F-6C6F4E36DB1C")
        val WRITE: UUID = UUID.fromString("52401524-F97C-7F90-0E7F-6C6F4E36DB1C")
        val READ: UUID = UUID.fromString("52401525-F97C-7F90-0E7F-6C6F4E36DB1C")
        val EVENT: UUID = UUID.fromString("52401526-F97C-7F90-0E7F-6C6F4E36DB1C")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val ADVERTISED_SERVICE = "00001812-0000-1000-8000-00805f9b34fb"

        private val installed = ConcurrentHashMap<String, StandInMask>()

        /** Key of a command in [commands]: its class and id bytes. */
        fun command(commandClass: Int, id: Int) = ((commandClass and 0xFF) shl 8) or (id and 0xFF)

        fun find(address: String): StandInMask? = installed[address]

        /**
         * Puts a new mask at address (replacing one there), switches Bluetooth on and advertises
         * the mask to the LE scanner.
         */
        fun install(address: String = ADDRESS, edition: Int = 0): StandInMask {
            val mask = StandInMask(address, edition)
            installed[address] = mask
            val adapter = BluetoothAdapter.getDefaultAdapter()
            shadowOf(adapter).setEnabled(true)
            adapter.bluetoothLeScanner?.let { shadowOf(it).addScanResult(scanResult(address, edition)) }
            return mask
        }

        /**
         * An advertisement: the service UUID and manufacturer data [productType, modelId, edition]
         * (company id 0xFFFF, the one kept for tests).
         */
        fun scanResult(address: String = ADDRESS, edition: Int = 0, productType: Int = 15, modelId: Int = 0x34): ScanResult {
            val advertisement = byteArrayOf(
                2, 0x01, 0x06,
                3, 0x03, 0x12, 0x18,
                6, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), productType.toByte(), modelId.toByte(), edition.toByte()
            )
            val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            return ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, SystemClock.elapsedRealtimeNanos())
        }

        /**
         * Saves a hazel for the mask (a HazelWhite for edition 1) with RazerDeviceManager, makes it
         * the active device and connects it, loading its state. Blocks about 6 s; fails when the
         * connection does.
         */
        fun connectHazel(mask: StandInMask = install()): Hazel {
            val hazel = if (mask.edition == 1) HazelWhite() else Hazel()
            hazel.address = mask.address
            val manager = RazerDeviceManager.getInstance()
            manager.saveAudioDevice(listOf(hazel))
            manager.setActive(hazel)
            check(manager.connect(hazel)) { "the stand-in mask did not connect" }
            return hazel
        }
    }
}
