/*
 * Reports earbud battery levels and charging state to a BatteryView in two ways: a polling pass
 * over every audio device, and parsing of BLE notifications pushed by the primary device. Polling
 * runs as a coroutine on a single-thread executor, then posts its result to the main thread. While
 * resumed, the presenter registers itself as a data listener on the active device's adapter and
 * unregisters on pause. The companion timestamp throttles device refreshes across all instances,
 * and the updateBatteryCalled flag keeps updateBattery from starting a second pass until a
 * lifecycle callback clears it.
 */
package com.daltanor.audiocompanion.presenters

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Intent
import android.util.Log
import com.daltanor.audiocompanion.AudioApplication
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.OTA
import com.daltanor.audiocompanion.services.CheckBatteryIntentService
import com.daltanor.audiocompanion.ui.dashboard.BatteryView
import com.daltanor.audiocompanion.ui.dashboard.DashboardActivity
import com.daltanor.commonbluetooth.base.BasePresenter
import com.daltanor.commonbluetooth.base.ble.ByteArrayhelper
import com.daltanor.commonbluetooth.base.ble.RazerBleDataListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BatteryPresenter(view: BatteryView) : BasePresenter<BatteryView>(view), RazerBleDataListener {
    var updateBatteryCalled = false
    /**
     * Each run cancels any pending copy of itself, updates, then reschedules itself 60 seconds
     * later; onPause cancels it.
     */
    private val runnableUpdateBattery: Runnable = object : Runnable {
        override fun run() {
            delayedHandler.removeCallbacks(this)
            updateBattery()
            delayedHandler.postDelayed(this, 60000) // 60 secs
        }
    }
    override fun onResume() {
        super.onResume()

        // With no active earbuds, the presenter neither registers as a listener nor updates.
        if(!RazerDeviceManager.getInstance().hasActiveEarbuds()){
            return
        }

        try {
            RazerDeviceManager.getInstance().adapterByActiveAudioDevice.addRazerDataListener(this)
        }catch (err:Exception){}


        // Dashboard views refresh on every resume; other views refresh once, in onInit.
        if (view() is DashboardActivity){
            updateBatteryCalled = false
            updateBattery()
        }
    }

    override fun onInit(intent: Intent?) {
        super.onInit(intent)
        if(OTA.isRecentOta()){
            return
        }
        if (view() !is DashboardActivity){
            updateBatteryCalled = false
            updateBattery()
        }
    }

    override fun optionalOnCreate(intent: Intent?) {
        super.optionalOnCreate(intent)

        updateBattery()
    }

    override fun onPause() {
        super.onPause()

        delayedHandler.removeCallbacks(runnableUpdateBattery)

        try {
            RazerDeviceManager.getInstance().adapterByActiveAudioDevice.removeRazerDataListener(this)
        }catch (err:Exception){}

    }

    fun updateBattery(){
        // The flag is never cleared here: only onResume and onInit reset it before calling, so the
        // call from optionalOnCreate can be a no-op.
        if (updateBatteryCalled)
            return
        updateBatteryCalled = true
        GlobalScope.launch(singleThreadExectuor.asCoroutineDispatcher()){
            var batteries = ArrayList<Int>()

            try {
                // Devices are queried only if more than 3000 ms passed since the last refreshing
                // pass. For example, lastUpdate 10000 and now 12000 gives 2000, so the cached
                // device.battery values are reported instead.
                val shouldUpdate = (System.currentTimeMillis() - lastUpdate) > 3000

                for (device in RazerDeviceManager.getInstance().audioDevices) {
                    try {

                        if (shouldUpdate) {
                            Log.e("lastUpdate", "updating")

                            device.updateBatteries(RazerDeviceManager.getInstance().adapterByActiveAudioDevice)
                            if (!device.isCharging) {
                                CheckBatteryIntentService.checkIfNeedToShowNotif(view()!!.context, device.battery)
                            }
                        } else {
                            Log.e("lastUpdate", "ignornign update")
                        }

                    }catch (err2:Exception){}
                    // The left earbud is inserted at index 0, so two devices yield [left, right]
                    // whatever their order in audioDevices.
                    if(device.isLeft){
                        batteries.add(0,device.battery)
                    }else{
                        batteries.add(device.battery)
                    }

                    // Pauses 100 ms after each device, so a pass over two devices takes at least
                    // 200 ms.
                    delay(100)
                }
                // The timestamp moves only after a refreshing pass has gone through all devices.
                if (shouldUpdate){
                    lastUpdate = System.currentTimeMillis()
                }


                // Only the primary device's charging state decides which view callback receives
                // the whole array.
                if(RazerDeviceManager.getInstance().primary.isCharging){
                    GlobalScope.launch(Dispatchers.Main){
                        getBatteryView().onBatteryCharging(batteries.toIntArray())
                    }
                }
                else{
                    GlobalScope.launch(Dispatchers.Main){
                        getBatteryView().onBatteryUpdate(batteries.toIntArray())
                    }
                }
            } catch (err: Exception) {
                println()
            }
        }
    }

    private fun getBatteryView(): BatteryView {
        return view() as BatteryView
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt?, data: ByteArray?) {

    }

    override fun onCharacteristicNotify(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, data: ByteArray) {
        // An Unconfined launch starts running at once on the BLE callback thread; view calls are
        // then posted to Main.
        GlobalScope.launch(Dispatchers.Unconfined) {
            try {
                Log.e("battery", "notifiy:" + ByteArrayhelper.toString(data))
                // A packet qualifies only if it has at least 8 bytes, leading bytes 0x05 0x31, and
                // a characteristic UUID containing that substring. The level is read from byte 2.
                if (data.size >= 8 && data[0] == 0x05.toByte() && data[1] == 0x31.toByte() && characteristic!!.uuid.toString().contains("52401526")) {
                    var device = RazerDeviceManager.getInstance().primary

                    // battery level is sent as an unsigned byte (0..255)
                    var bat = (data[2].toUByte() and 0xFF.toUByte()).toInt()
                    if (bat == -1) {
                        bat = 255
                    }

                    if (bat < 0) {
                        bat *= -1
                    }
                    Log.e("notify", "unsigned:" + bat)
                    // The 0..255 value is scaled to a percentage. For example, 128 gives
                    // 128/255*100 = 50.2, which rounds to 50, and 255 gives 100.
                    bat = Math.round(bat / 255.0 * 100.0).toInt()

                    Log.e("notify", "bat:" + bat)

                    device.battery = bat

                    if (!device.isCharging) {
                        CheckBatteryIntentService.checkIfNeedToShowNotif(view()!!.context, bat)
                    }

                    AudioApplication.scheduleBatteryCheck(context,bat)

                    GlobalScope.launch(Dispatchers.Main){
                        getBatteryView().onBatteryUpdate(intArrayOf(device.battery))
                    }

                } else if (data.size >= 8 && data[0] == 0x05.toByte() && data[1] == 0x0C.toByte() && characteristic!!.uuid.toString().contains("52401526")) {
                    var device = RazerDeviceManager.getInstance().primary
                    // Byte 2 equal to 0x01 sets charging; any other value clears it.
                    if (data[2] == 0x01.toByte()) {
                        device.isCharging = true
                        GlobalScope.launch(Dispatchers.Main){
                            getBatteryView().onBatteryCharging(intArrayOf(device.battery))
                        }

                    } else {
                        device.isCharging = false
                        GlobalScope.launch(Dispatchers.Main){
                            getBatteryView().onBatteryUpdate(intArrayOf(device.battery))
                        }
                    }
                }
            } catch (err: Exception) {
            }
        }
    }
    companion object {
        /**
         * Shared by every presenter instance, so a refresh by one instance throttles the others.
         */
        var lastUpdate : Long = 0
    }
}
