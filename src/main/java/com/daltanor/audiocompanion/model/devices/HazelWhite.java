/*
 * Hazel edition that changes only the edition id, device id and edition string resource,
 * inheriting all zones, effects and commands.
 */
package com.daltanor.audiocompanion.model.devices;

import android.os.Parcel;
import android.os.Parcelable;

public class HazelWhite extends Hazel {

    protected HazelWhite(Parcel in) {
        super(in);
    }

    public HazelWhite() {
        super();
        editionId = 1;

        device_id = 9001001;
        // -1 replaces the edition string resource that the Hazel constructor sets.
        deviceEditionResource = -1;
    }

    @Override
    public BluetoothDevice createInstance() {
        return new HazelWhite();
    }

    public static final Parcelable.Creator<HazelWhite> CREATOR = new Parcelable.Creator<HazelWhite>() {
        @Override
        public HazelWhite createFromParcel(Parcel in) {
            return new HazelWhite(in);
        }

        @Override
        public HazelWhite[] newArray(int size) {
            return new HazelWhite[size];
        }
    };
}
