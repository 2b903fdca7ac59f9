/*
 * Base activity for screens that scan for Bluetooth devices, supplying the permission and
 * location-settings callbacks of the scan view. locationPermissionRequried asks for the
 * presenter's scan permissions under request code 20 and sets requestingPermission.
 * onRequestPermissionsResult clears that flag for the same code and, if the first permission was
 * granted, hands control to the subclass through locationPermissionGranted; any other result goes
 * to the superclass.
 */
package com.daltanor.audiocompanion.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.daltanor.audiocompanion.ui.base.SkinnableBaseActivity;
import com.daltanor.commonbluetooth.base.bluetooth.RazerBluetoothScanPresenter;
import com.daltanor.commonbluetooth.base.bluetooth.view.BluetoothScanView;

public abstract class BluetoothBaseActivity extends SkinnableBaseActivity implements BluetoothScanView {

    private final static int PERMISSION_LOCATION_REQUEST_CODE = 20;
    /**
     * True from a scan-permission request until its result arrives, letting subclasses tell that a
     * permission dialog is pending.
     */
    protected boolean requestingPermission= false;

    public void locationPermissionRequried() {
        // Skips the request while the activity is closing.
        if(isFinishing()){
            return;
        }
        requestingPermission = true;
        try {
            ActivityCompat.requestPermissions(
                    this
                    , RazerBluetoothScanPresenter.scanPermissions(), PERMISSION_LOCATION_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == PERMISSION_LOCATION_REQUEST_CODE){
            requestingPermission = false;
        }
        try {
            // Only the first entry of grantResults is checked. An empty array, which the platform
            // delivers when a request is interrupted, makes the index throw; the catch logs it and
            // the result falls through to super.
            if (requestCode == PERMISSION_LOCATION_REQUEST_CODE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationPermissionGranted();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void setUpToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    @Override
    public void locationNotEnabled() {
        Toast.makeText(this, "enable location", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    public abstract void locationPermissionGranted();

}
