/*
 * Robolectric tests of RazerDeviceManager and the Hazel device classes; most of them drive the
 * mask returned by StandInMask.install. They check that connecting reads the mask's state and that
 * fan speed, effects and brightness round-trip per zone. They also check that mask events reach
 * data listeners and that scan filters accept only the matching edition. The last two tests check
 * that saved devices, parcels and database converters keep their contents.
 */
package com.daltanor.audiocompanion.manager

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.graphics.Color
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import com.daltanor.audiocompanion.model.FanSpeedSettings
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.audiocompanion.model.devices.Hazel
import com.daltanor.audiocompanion.model.devices.HazelWhite
import com.daltanor.audiocompanion.model.effects.Effect
import com.daltanor.audiocompanion.model.effects.EffectFactory
import com.daltanor.audiocompanion.model.effects.EffectProperties
import com.daltanor.audiocompanion.model.effects.Wave
import com.daltanor.audiocompanion.standin.StandInMask
import com.daltanor.commonbluetooth.base.ble.RazerBleDataListener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RazerDeviceManagerTest {
    /**
     * A getter, so each use calls getInstance anew instead of keeping the first result.
     */
    private val manager get() = RazerDeviceManager.getInstance()

    /**
     * Polls condition every 20 ms and fails the test with "timed out" after 5000 ms; used where a
     * send is expected to show up some time after the call returns.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail("timed out")
            Thread.sleep(20)
        }
    }

    /** Records the notifications of the event characteristic. */
    private fun listenToEvents(): MutableList<ByteArray> {
        // CopyOnWriteArrayList lets the callback add items while the test reads the list, without
        // a ConcurrentModificationException.
        val events = CopyOnWriteArrayList<ByteArray>()
        manager.adapterByActiveAudioDevice.addRazerDataListener(object : RazerBleDataListener {
            override fun onCharacteristicRead(gatt: BluetoothGatt?, data: ByteArray?) {}
            override fun onCharacteristicNotify(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, data: ByteArray) {
                // Keeps only notifications whose characteristic UUID contains this fragment;
                // notifications from every other characteristic are dropped.
                if (characteristic.uuid.toString().contains("52401526")) events.add(data)
            }
        })
        // The list is returned live: it keeps filling after return, but only with notifications
        // that arrive after the listener was added.
        return events
    }

    @Test
    fun connectingLoadsTheMasksState() {
        val mask = StandInMask.install()
        mask.batteryRaw = 128
        mask.charging = true
        mask.firmware = byteArrayOf(1, 2, 3, 4)
        mask.effects[1] = byteArrayOf(1, 0, 0, 1, 0xFF.toByte(), 0, 0)
        mask.brightness[5] = 100

        val hazel = StandInMask.connectHazel(mask)

        assertTrue(manager.isConnected)
        assertEquals(50, hazel.battery)
        assertTrue(hazel.isCharging)
        assertArrayEquals(intArrayOf(1, 2, 3, 4), hazel.device_firmware_version)
        val wave = hazel.getEffectByZoneId(5) as Wave
        assertEquals(Wave.Direction.LeftToRight, wave.direction)
        assertEquals(128, wave.rate)
        assertArrayEquals(intArrayOf(Color.RED), hazel.getEffectByZoneId(1).colors)
        assertEquals(100, hazel.getBrightnessByZoneid(5))
        // Zone 1 had no brightness set on the mask and is expected at 255, while zone 5 shows the
        // 100 set above.
        assertEquals(255, hazel.getBrightnessByZoneid(1))
    }

    @Test
    fun fanSpeedIsReadSetAndFollowed() {
        val mask = StandInMask.install()
        mask.fan = 1
        val hazel = StandInMask.connectHazel(mask)
        val adapter = manager.adapterByActiveAudioDevice

        assertTrue(hazel.updateFanSpeed(adapter))
        assertEquals(1, hazel.fanSpeedValue.toInt())
        // Each pass sets a speed, zeroes lastFanSpeedUpdate, then reads the speed again and
        // expects the value just set, for HIGH, LOW and OFF in turn.
        for (speed in listOf(FanSpeedSettings.HIGH, FanSpeedSettings.LOW, FanSpeedSettings.OFF)) {
            assertTrue(hazel.setFanSpeed(adapter, speed))
            hazel.lastFanSpeedUpdate = 0
            assertTrue(hazel.updateFanSpeed(adapter))
            assertEquals(speed.value.toInt(), hazel.fanSpeedValue.toInt())
        }

        // The listener is added only after the fan round trips, so single() sees just the event
        // from fanEvent(2). It fails unless exactly one event was delivered by the time fanEvent
        // returns.
        val events = listenToEvents()
        mask.fanEvent(2)
        assertArrayEquals(byteArrayOf(0x05, 0x39, 2, 0, 0, 0, 0, 0), events.single())
    }

    @Test
    fun effectsAndBrightnessAreSetPerZone() {
        val mask = StandInMask.install()
        val hazel = StandInMask.connectHazel(mask)
        val adapter = manager.adapterByActiveAudioDevice
        // Pairs each effect with an index into hazel.zoneId, not with a zone id; the loop turns
        // the index into the zone id.
        val effects = listOf(
            EffectFactory.createStaticEffect(Color.RED) to 1,
            EffectFactory.createBreathing(intArrayOf(Color.GREEN, Color.BLUE)) to 1,
            EffectFactory.createSpectrum(IntArray(0)) to 0,
            EffectFactory.createWaveStatic(IntArray(0), Wave.Direction.RightToLeft, 255) to 0,
            EffectFactory.createOffEffect() to 0
        )
        for ((effect: Effect, zoneIndex) in effects) {
            effect.zoneIndex = zoneIndex
            val zone = hazel.zoneId[zoneIndex]
            manager.sendEffectToActiveDevice(effect)
            // === waits until this very object, not merely an equal one, is stored for the zone
            // before the effect is read back from the device.
            waitUntil { hazel.getEffectByZoneId(zone) === effect }

            // Reads the zone's effect from the device through the adapter, so the comparison
            // covers what the mask now holds rather than the stored object.
            val readBack = hazel.getEffectByZoneId(adapter, zone.toByte())
            readBack.zoneIndex = zoneIndex
            assertEquals(EffectFactory.toDatabaseString(effect), EffectFactory.toDatabaseString(readBack))
        }

        // Sets brightness 77 for zone 1 only; the mask's zone 5 must stay at 255.
        manager.sendBrightnessToActiveDevice(77, 1)
        waitUntil { hazel.getBrightnessByZoneid(1) == 77 }
        assertEquals(77, mask.brightness[1])
        assertEquals(255, mask.brightness[5])
    }

    @Test
    fun batteryAndChargingEventsReachListenersAndResetAndBootloaderAreSent() {
        val mask = StandInMask.install()
        val hazel = StandInMask.connectHazel(mask)
        val events = listenToEvents()

        mask.batteryEvent(64)
        mask.chargingEvent(true)
        // Expects one notification per event, in the order the events were sent; charging true
        // arrives as 1 in byte 2.
        assertEquals(listOf(0x31, 0x0C), events.map { it[1].toInt() })
        assertEquals(64, events[0][2].toInt())
        assertEquals(1, events[1][2].toInt())

        // factoryReset must reach the mask exactly once, and gotoBootLoaderMode must put the mask
        // in bootloader mode and leave the manager disconnected.
        hazel.factoryReset(manager.adapterByActiveAudioDevice)
        assertEquals(1, mask.factoryResets)
        hazel.gotoBootLoaderMode(manager.adapterByActiveAudioDevice)
        assertTrue(mask.inBootloader)
        assertFalse(manager.isConnected)
    }

    @Test
    fun aHazelIsIdentifiedFromItsAdvertisement() {
        // The mask is installed with edition 1, and HazelWhite's scan filter must match it.
        // found.single() runs right after startScan, so exactly one result must already have been
        // delivered.
        StandInMask.install(edition = 1)
        val found = ArrayList<ScanResult>()
        val white = HazelWhite()
        BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner.startScan(
            listOf(white.createScanFilter()), null,
            object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    found.add(result)
                }
            })

        white.initFromScanResult(found.single())
        assertEquals(StandInMask.ADDRESS, white.address)
        // An advertisement with edition 0, or with edition 1 but model 0x35, must make
        // initFromScanResult throw a RuntimeException.
        for (other in listOf(StandInMask.scanResult(edition = 0), StandInMask.scanResult(edition = 1, modelId = 0x35))) {
            try {
                HazelWhite().initFromScanResult(other)
                fail("accepted a mismatching advertisement")
            } catch (expected: RuntimeException) {
            }
        }
        manager.saveAudioDevice(listOf(white))
        manager.setActive(white)
        assertTrue(manager.connect(white))
        assertEquals(white, manager.primary)
    }

    @Test
    fun knownDevicesAreKeptAcrossARestart() {
        val first = Hazel().apply { address = "C0:FF:EE:00:00:01" }
        val second = HazelWhite().apply { address = "C0:FF:EE:00:00:02" }
        manager.saveAudioDevice(listOf(first, second))
        manager.setActive(second)

        // init is called again as after a restart. The asserts expect the saved devices back in
        // order with their concrete classes, the active address as primary, and the first device's
        // zone keys.
        RazerDeviceManager.init(RuntimeEnvironment.getApplication())
        val restored = manager.allAudioDevices
        assertEquals(listOf(Hazel::class.java, HazelWhite::class.java), restored.map { it.javaClass })
        assertEquals(second.address, manager.primary.address)
        assertEquals(listOf(second.address), manager.activeAudioDevices.map { it.address })
        assertEquals(first.zoneEffect.keys, restored[0].zoneEffect.keys)

        manager.setActive(restored[0])
        assertEquals(first.address, manager.primary.address)
        manager.setAllToInactive()
        assertNull(manager.primary)
        // Forgets the first device; after the next init only the second device is listed, and
        // because all devices were set inactive, none counts as active earbuds.
        manager.forgetDevices(listOf(restored[0]))

        RazerDeviceManager.init(RuntimeEnvironment.getApplication())
        assertEquals(listOf(second.address), manager.allAudioDevices.map { it.address })
        assertFalse(manager.hasActiveEarbuds())
    }

    @Test
    fun convertersAndParcelCarryWhatTheyHold() {
        val hazel = HazelWhite().apply { address = "C0:FF:EE:00:00:03"; battery = 42 }
        val parcel = Parcel.obtain()
        hazel.writeToParcel(parcel, 0)
        // Rewinds the parcel so that createFromParcel reads from the start of what writeToParcel
        // wrote.
        parcel.setDataPosition(0)
        val copy = HazelWhite.CREATOR.createFromParcel(parcel)
        assertEquals(hazel.address, copy.address)
        assertEquals(42, copy.battery)
        assertEquals(hazel.editionId, copy.editionId)
        assertEquals(hazel.device_id, copy.device_id)
        assertEquals(hazel.getSupportedEffectsByZoneId(1), copy.getSupportedEffectsByZoneId(1))
        assertEquals(hazel.supportedFanSpeed, copy.supportedFanSpeed)
        assertEquals(hazel.getBrightnessByZoneid(5), copy.getBrightnessByZoneid(5))

        // Each converter is run to its database value and back; effects are compared through
        // toDatabaseString rather than as objects.
        val effects = BluetoothDevice.EffectHashmapHistory2()
        val map = effects.convertToEntityProperty(effects.convertToDatabaseValue(hazel.zoneEffect))
        assertEquals(hazel.zoneEffect.mapValues { EffectFactory.toDatabaseString(it.value) },
            map.mapValues { EffectFactory.toDatabaseString(it.value) })
        val list = BluetoothDevice.EffectListConverter()
        assertEquals(2, list.convertToEntityProperty(list.convertToDatabaseValue(hazel.zoneEffect.values.toList())).size)
        val properties = BluetoothDevice.PropertyEffectTypeConverter()
        assertEquals(listOf(EffectProperties.PROPERTY_WAVE_SPEED),
            properties.convertToEntityProperty(properties.convertToDatabaseValue(listOf(EffectProperties.PROPERTY_WAVE_SPEED))))
    }
}
