/*
 * Hazel variant that keeps the parent's zones, effects and command builders but swaps the scan and
 * GATT UUIDs, MTU, model id, edition id and product type. Fan speed is handled locally, with no
 * device traffic.
 */
package com.daltanor.audiocompanion.model.devices;

import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import com.daltanor.audiocompanion.model.FanSpeedSettings;
import com.daltanor.commonbluetooth.base.ble.RazerBleAdapter;

public class HazelKitty extends Hazel {
    public static final Parcelable.Creator<HazelKitty> CREATOR = new Parcelable.Creator<HazelKitty>() {
        @Override
        public HazelKitty createFromParcel(Parcel in) {
            return new HazelKitty(in);
        }

        @Override
        public HazelKitty[] newArray(int size) {
            return new HazelKitty[size];
        }
    };

    public static HazelKitty newInstance() {
        return new HazelKitty();
    }

    @Override
    public BluetoothDevice createInstance() {
        return new HazelKitty();
    }

    protected HazelKitty(Parcel in) {
        super(in);
    }

    public HazelKitty() {
        super();

        scanningService = "0000FE2C-0000-1000-8000-00805f9b34fb";
        serviceUUID = "416d656c-2d52-617a-6572-424c4501f40a";
        writeUuid = "416D0000-2D52-617A-6572-424C4501F40A";
        readUuid = "416D0001-2D52-617A-6572-424C4501F40A";
        maxMtu = 240;
        modelId = 0x2;
        editionId = -1;

        productType = 8;
    }

    /**
     * Only the address is taken from the scan result; nothing else in it is read.
     */
    @Override
    public void initFromScanResult(ScanResult scanResult) {
        address = scanResult.getDevice().getAddress();
    }

    /**
     * Reports success without contacting the device, so fanSpeedValue keeps whatever value was
     * last set.
     */
    @Override
    public boolean updateFanSpeed(RazerBleAdapter connectionManager) {
        return true;
    }

    /**
     * Caches the value without sending anything and, unlike Hazel, leaves lastNonFanOFF unchanged.
     */
    @Override
    public boolean setFanSpeed(RazerBleAdapter connectionManager, FanSpeedSettings settings) {
        fanSpeedValue = (byte) settings.value;
        return true;
    }
}
