/*
 * Starts the battery-check service each time this receiver fires, using a foreground start on API
 * 26 and later and a plain start below that; a failure to start is only logged.
 */
package com.daltanor.audiocompanion.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.daltanor.audiocompanion.services.CheckBatteryIntentService;

public class ConnectAndNotifyBroadcaster extends BroadcastReceiver {

    public static String ACTION_EXECUTED = "com.daltanor.audiocompanion.recievers.ConnectAndNotifyBroadcaster.ACTION_EXECUTED";



    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("hazel_background_process","ConnectAndNotifyBroadcaster running");
        Intent it = new Intent(context, CheckBatteryIntentService.class);
        // From API 26 an app in the background may not simply start a service, so the foreground
        // variant is used; the service meets its obligation by calling startForeground at the top
        // of onCreate.
        if(Build.VERSION.SDK_INT >= 26){
            try {
                context.startForegroundService(it);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            try {
                context.startService(it);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.e("hazel_background_process","startservice called");
    }

}
