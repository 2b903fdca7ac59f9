package com.daltanor.audiocompanion.adapters;

import android.content.Context;

import com.daltanor.audiocompanion.adapters.interfaces.IFirmwareUpdateAdapter;

/**
 * Firmware source of the hazel: the bundled firmware under assets/&lt;firmwarePath&gt;, files ending
 * in extension.
 */
public class FirmwareUpdateHazelAdapter implements IFirmwareUpdateAdapter {
    public final String firmwarePath;
    public final String extension;

    public FirmwareUpdateHazelAdapter(String firmwarePath, String extension) {
        this.firmwarePath = firmwarePath;
        this.extension = extension;
    }

    @Override
    public void assetsToCache(Context context) throws Exception {
    }

    @Override
    public void loadToMemory(Context context, String languageCode) throws Exception {
    }

    @Override
    public void checkForFirmwareUpdateFromWeb(Context context) throws Exception {
    }

    @Override
    public String getLoadedVersion(Context context) {
        return "";
    }

    @Override
    public boolean isBlocking() {
        return false;
    }
}
