/*
 * Runs firmware updates through the DFU library's base service, adjusting its foreground
 * notification and start behavior. onCreate creates the low-importance channel that the
 * notification is moved to, taps on that notification open NotificationActivity, and the library's
 * debug output is turned off.
 */
package com.daltanor.audiocompanion.services;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.daltanor.audiocompanion.ui.NotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class RazerDfuService extends DfuBaseService {
    @Override
    public void onCreate() {
        super.onCreate();
        // the channel updateForegroundNotification posts to
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("razer_dfu", "razer_dfu", NotificationManager.IMPORTANCE_LOW));
        System.out.println();
    }

    @Override
    protected void updateForegroundNotification(NotificationCompat.Builder builder) {
        super.updateForegroundNotification(builder);
        builder.setContentText("updating your hazel");
        builder.setContentTitle("Razer DFU service");
        builder.setChannelId("razer_dfu");
        builder.setOngoing(true);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return false;
    }
}
