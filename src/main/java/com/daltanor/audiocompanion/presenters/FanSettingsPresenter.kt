/*
 * Lets the user choose a fan speed for the primary device from RazerDeviceManager and keeps the
 * fan settings view in step with that device. A bottom sheet lists the supported speeds above
 * zero. A choice goes through setFanSpeed, which works on the executor from BasePresenter: it
 * resolves the setting, refreshes the view on Main, writes to the device, and saves the device
 * when the write reports success. Speeds also come in from queryFanSpeed in onResume and from
 * Bluetooth notifications, which this presenter receives while registered between onResume and
 * onPause. Each of these paths records the last speed other than OFF in lastFanSpeedSettings.
 */
package com.daltanor.audiocompanion.presenters

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.FanSpeedSettings
import com.daltanor.audiocompanion.ui.dashboard.FanSettingsView
import com.daltanor.audiocompanion.ui.ui.bottomSheetList.BottomSheetListFragment
import com.daltanor.audiocompanion.ui.ui.bottomSheetList.BottomSheetListItem
import com.daltanor.commonbluetooth.base.BasePresenter
import com.daltanor.commonbluetooth.base.ble.ByteArrayhelper
import com.daltanor.commonbluetooth.base.ble.RazerBleDataListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FanSettingsPresenter constructor(view: FanSettingsView) : BasePresenter<FanSettingsView>(view),
    RazerBleDataListener {

    /**
     * Last resolved speed other than OFF, written from the executor in setFanSpeed and
     * queryFanSpeed and from the notification thread.
     */
    var lastFanSpeedSettings: FanSpeedSettings? = null

    /**
     * Sheet most recently shown, kept so notifications can move its highlight or dismiss it while
     * it is visible.
     */
    var lastBottomSheet: BottomSheetListFragment? = null

    public fun showFanspeedOptions(supportManager: FragmentManager) {
        val primary = RazerDeviceManager.getInstance().primary

        val color = ContextCompat.getColor(this.view()!!.context, R.color.colorTaupe);

        val bottomListSheet = BottomSheetListFragment.newInstance(
           color
        );


        val fanspeeds = ArrayList<BottomSheetListItem>();

        val sheetTitle = this.view()!!.context.getString(R.string.fan_speed);
        bottomListSheet.setSheetTitle(sheetTitle);
        val sheetDescription = this.view()!!.context.getString(R.string.fan_speed_description);
        bottomListSheet.setSheetDescription(sheetDescription);

        // Only settings with a value above zero are listed, so a row index can differ from the
        // setting's index in supportedFanSpeed.
        val fanUXSetting = primary.supportedFanSpeed.filter { it.value > 0 };

        System.out.println("");
        fanUXSetting.forEach {
            System.out.println()
            // A row is marked selected when its value equals the device's current fanSpeedValue.
            val selected = it.value == primary.fanSpeedValue.toInt();
            val itemTitle = view()!!.context.getString(it.resourceName);
            Log.e("fan speed ux","item:" + itemTitle + " selected:" + selected);
            val item = BottomSheetListItem(itemTitle, selected, 0);
            fanspeeds.add(item);
        }

        // The index is a position in the filtered list, so the same filter is applied again to map
        // it back to a setting; this holds only while supportedFanSpeed stays unchanged during the
        // sheet's life.
        bottomListSheet.onListItemClick { index, bottomSheetListItem ->
            val settingsSelected = primary.supportedFanSpeed.filter { it.value > 0 };
            val setting = settingsSelected[index];
            this.setFanSpeed(setting);
            // Moves the highlight at once rather than waiting for a notification from the device.
            bottomListSheet.changeIndex(index)
        }
        bottomListSheet.setLisItems(fanspeeds);
        lastBottomSheet = bottomListSheet;
        bottomListSheet.show(supportManager, "");
    }




    public fun setFanSpeed(newFanSettings: FanSpeedSettings?) {
        // Launched on the same executor that queryFanSpeed uses.
        GlobalScope.launch(BasePresenter.singleThreadExectuor.asCoroutineDispatcher()) {
            val device =  RazerDeviceManager.getInstance().primary;
            var finalNewFanSettings = newFanSettings;
            // Null means turn the fan back on, so the supported setting whose value equals
            // device.lastNonFanOFF is chosen.
            if (newFanSettings == null) {
                finalNewFanSettings = device.supportedFanSpeed.firstOrNull() { it.value == device.lastNonFanOFF }
            }

            // remember the resolved speed unless it turns the fan off
            if (finalNewFanSettings != FanSpeedSettings.OFF) {
                lastFanSpeedSettings = finalNewFanSettings
            }
            // The view is updated before the device write, so it shows the new speed whether or
            // not the write succeeds.
            withContext(Dispatchers.Main) {
                 updateByFanSpeedUX(finalNewFanSettings!!);
            }
            // The device is saved only when its setFanSpeed returns true.
            if (device.setFanSpeed(
                    RazerDeviceManager.getInstance().adapterByActiveAudioDevice, finalNewFanSettings
                )
            ) {
                RazerDeviceManager.getInstance().saveAudioDevice(listOf(device));
            }
        }
    }


    public fun setFanOnOFF(on: Boolean) {
        if (!on) {
            setFanSpeed(FanSpeedSettings.OFF);
        } else {
            // null restores the last speed that was not off
            setFanSpeed(null);
        }
    }

    /**
     * Safe to call from any thread because the view call is posted to Main; the supported list is
     * read on the caller's thread.
     */
    public fun updateByFanSpeedUX(currentFanSpeed: FanSpeedSettings) {
        val device =  RazerDeviceManager.getInstance().primary;
        GlobalScope.launch(Dispatchers.Main) {
            getFanSpeedView().onFanSettings(device.supportedFanSpeed, currentFanSpeed)
        }
    }

    public fun queryFanSpeed() {
        GlobalScope.launch(BasePresenter.singleThreadExectuor.asCoroutineDispatcher()) {
            // When not connected nothing is queried and the view is left as it is.
            if (!RazerDeviceManager.getInstance().isConnected) {
                return@launch
            }
            val selectedEarbuds = RazerDeviceManager.getInstance().primary
            if (selectedEarbuds?.supportedFanSpeed != null) {
                // Refreshes fanSpeedValue from the device before it is matched below; a value with
                // no matching setting leaves the view unchanged.
                selectedEarbuds.updateFanSpeed(RazerDeviceManager.getInstance().adapterByActiveAudioDevice)

                val fanSpeedSettings = selectedEarbuds.supportedFanSpeed.firstOrNull() {
                    it.value == selectedEarbuds.fanSpeedValue.toInt();
                }
                if (fanSpeedSettings != null) {
                    // remember the last speed that was not off
                    if (fanSpeedSettings != FanSpeedSettings.OFF) {
                        lastFanSpeedSettings = fanSpeedSettings
                    }
                    updateByFanSpeedUX(fanSpeedSettings);
                }
            }
        }
    }

    /**
     * Casts the base presenter's view to the fan settings view type.
     */
    private fun getFanSpeedView(): FanSettingsView {
        return view() as FanSettingsView;
    }

    override fun onResume() {
        super.onResume();

        // Queries first, then registers for notifications only when there are active earbuds; any
        // exception while registering is swallowed.
        queryFanSpeed();
        if (RazerDeviceManager.getInstance().hasActiveEarbuds()) {
            try {
                RazerDeviceManager.getInstance().adapterByActiveAudioDevice.addRazerDataListener(this);
            } catch (e: Exception) {
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Removal is attempted whether or not registration happened, and any exception is
        // swallowed.
        try {
            RazerDeviceManager.getInstance().adapterByActiveAudioDevice.removeRazerDataListener(this)
        } catch (e: Exception) {
        }
    }

    /**
     * Handles fan speed notifications by updating the device value, the view and any open sheet.
     */
    override fun onCharacteristicNotify(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        data: ByteArray
    ) {
        // Unconfined runs this on the calling Bluetooth thread; updateByFanSpeedUX moves the view
        // update to Main itself, and the open sheet is updated on Main below.
        GlobalScope.launch(Dispatchers.Unconfined) {
            try {
                Log.e("battery", "notifiy:" + ByteArrayhelper.toString(data))

                // Only handles packets of at least 8 bytes whose first byte is 5 and second byte
                // is 57, coming from a characteristic whose UUID contains the checked text; all
                // other packets are ignored.
                if (data.size >= 8 && data[0].toInt() == 5) {
                    if (data[1].toInt() == 32 + 25) {
                        val charName = characteristic!!.uuid.toString()
                        if (charName.toString().contains("52401526")) {
                            val device = RazerDeviceManager.getInstance().primary
                            // Byte 2 is read unsigned, so 0xFF becomes 255 rather than -1 and then
                            // fails the range check.
                            var result = (data.get(2).toUByte().toInt());
                            // Values outside 0..2 are dropped and the device is not touched.
                            if (result in 0..2) {
                                device.fanSpeedValue = result.toByte();

                                val fanSpeedSettings = device.supportedFanSpeed.firstOrNull() {
                                    it.value == device.fanSpeedValue.toInt();
                                }
                                if (fanSpeedSettings != null) {
                                    // remember the last speed that was not off
                                    if (fanSpeedSettings != FanSpeedSettings.OFF) {
                                        lastFanSpeedSettings = fanSpeedSettings
                                    }
                                    updateByFanSpeedUX(fanSpeedSettings);

                                    // While the sheet is visible, OFF closes it, HIGH highlights
                                    // row 0 and every other setting highlights row 1.
                                    if (lastBottomSheet != null) withContext(Dispatchers.Main) {
                                        if (lastBottomSheet!!.isVisible) {
                                            if (fanSpeedSettings == FanSpeedSettings.OFF) {
                                                // dismissAllowingStateLoss does not throw if the
                                                // host has already saved its state.
                                                lastBottomSheet!!.dismissAllowingStateLoss();
                                            } else if (fanSpeedSettings == FanSpeedSettings.HIGH) {
                                                lastBottomSheet!!.changeIndex(0);
                                            } else {
                                                lastBottomSheet!!.changeIndex(1);
                                            }
                                        }
                                    }
                                }
                            }


                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reads are ignored here; fan speed arrives through updateFanSpeed and notifications.
     */
    override fun onCharacteristicRead(gatt: BluetoothGatt?, data: ByteArray?) {

    }
}
