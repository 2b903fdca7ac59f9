package com.daltanor.audiocompanion.adapters.interfaces;

import android.content.Context;

/**
 * Where a device's firmware comes from: the copy bundled with the app and the one offered on the
 * web.
 */
public interface IFirmwareUpdateAdapter {
    /** Copies the bundled firmware from the app's assets to the cache folder. */
    void assetsToCache(Context context) throws Exception;

    /** Loads the firmware for languageCode from the cache. */
    void loadToMemory(Context context, String languageCode) throws Exception;

    /** Asks the web for a newer firmware. */
    void checkForFirmwareUpdateFromWeb(Context context) throws Exception;

    /** Version of the loaded firmware as "NN.NN.NN.NN", or empty when none is loaded. */
    String getLoadedVersion(Context context);

    /** True when the update is mandatory. */
    boolean isBlocking();
}
