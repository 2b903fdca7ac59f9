/*
 * Starts the battery-check service when this receiver fires, trying a plain service start first
 * and falling back to a foreground start only if the plain start throws.
 */
package com.daltanor.audiocompanion.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.daltanor.audiocompanion.services.CheckBatteryIntentService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("background_process", "BootReceiver");
        try {
            context.startService(new Intent(context, CheckBatteryIntentService.class));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Reached when startService throws, as background starts can on newer platform
                // versions; a foreground start obliges the service to call startForeground, which
                // it does first in onCreate.
                context.startForegroundService(new Intent(context, CheckBatteryIntentService.class));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
